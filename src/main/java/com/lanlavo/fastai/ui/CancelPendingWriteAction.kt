/*
 * Reusable callback that calls the view model's confirmPendingWrite with false.
 */
package com.lanlavo.fastai.ui

internal class CancelPendingWriteAction(
    private val vm: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        vm.confirmPendingWrite(false)
    }
}
