/*
 * Click handler that, when invoked, passes its captured good hit to the view model's addGood.
 */
package com.lanlavo.fastai.ui.delivery

class AddGoodClick(
    private val vm: DeliveryRequestViewModel,
    private val hit: DeliveryGoodHit,
) : () -> Unit {

    override fun invoke() {
        vm.addGood(hit)
    }
}
