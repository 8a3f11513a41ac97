/*
 * Click handler that, when invoked, passes its captured line to the view model's removeLine.
 */
package com.lanlavo.fastai.ui.delivery

class RemoveLineClick(
    private val vm: DeliveryRequestViewModel,
    private val line: DeliveryLine,
) : () -> Unit {

    override fun invoke() {
        vm.removeLine(line)
    }
}
