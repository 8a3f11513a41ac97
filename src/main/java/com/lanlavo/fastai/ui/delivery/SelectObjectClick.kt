/*
 * Click handler that, when invoked, passes its captured object pick to the view model's
 * selectObject.
 */
package com.lanlavo.fastai.ui.delivery

class SelectObjectClick(
    private val vm: DeliveryRequestViewModel,
    private val item: DeliveryObjectPick,
) : () -> Unit {

    override fun invoke() {
        vm.selectObject(item)
    }
}
