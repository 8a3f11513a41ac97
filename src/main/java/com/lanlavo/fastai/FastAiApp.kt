/*
 * Declares the application class without adding anything to Application's behaviour.
 */
package com.lanlavo.fastai

import android.app.Application

class FastAiApp : Application()
