/*
 * Callback that receives the SkuDetails a user taps in the subscription list.
 */
package com.galvetor.MagicWard.subscription

import com.android.billingclient.api.SkuDetails

interface SkuListener {
    fun onSkuSelected(skuDetails: SkuDetails)
}
