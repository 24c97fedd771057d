/*
 * Lists the given SkuDetails by title and passes a tapped one to the SkuListener.
 */
package com.galvetor.MagicWard.subscription

import com.android.billingclient.api.SkuDetails
import com.galvetor.MagicWard.util.TextListAdapter

class SkuListAdapter(skuList: List<SkuDetails>, listener: SkuListener) : TextListAdapter<SkuDetails>(skuList, { it.title }, listener::onSkuSelected)
