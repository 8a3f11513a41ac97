/*
 * Reusable callback that calls the view model's confirmPendingWrite with true.
 */
package com.lanlavo.fastai.ui

internal class ConfirmPendingWriteAction(
    private val vm: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        vm.confirmPendingWrite(true)
    }
}
