/*
 * Keeps a static registry of per-product state, enabled and purchased, keyed by the sku string.
 * Because equals and hashCode compare only sku, the set holds at most one entry per product, and
 * each setter looks up or creates an entry, changes it and stores it back.
 */
package com.alradex.telltale;

import java.util.HashSet;
import java.util.Set;

public class SkuInfo
{
    public static Set<SkuInfo> SkuInfos = new HashSet<SkuInfo>();

    public boolean enabled = false;
    boolean purchased = false;
    public String sku;

    public static void AddSkuInfo(SkuInfo inSkuInfo) {
        // HashSet.add keeps an existing equal element, so removing first lets the passed instance
        // replace it.
        SkuInfos.remove(inSkuInfo);
        SkuInfos.add(inSkuInfo);
    }

    public static SkuInfo GetSkuInfo(String sku) {
        for(SkuInfo skuInfo : SkuInfos) {
            if(skuInfo.sku.equals(sku)) {
                return skuInfo;
            }
        }
        // The new entry is not added to the set; only the setters store it, through AddSkuInfo.
        SkuInfo skuInfo =  new SkuInfo();
        skuInfo.sku = sku;
        skuInfo.enabled = false;
        skuInfo.purchased = false;
        return skuInfo;
    }

    public static void setProductEnabled( String productID, boolean bEnabled )
    {
        SkuInfo si = GetSkuInfo(productID);
        si.enabled = bEnabled;
        AddSkuInfo(si);
    }

    public static void setProductPurchased( String productID, boolean bPurchased )
    {
        SkuInfo si= GetSkuInfo(productID);
        si.purchased  = bPurchased;
        AddSkuInfo(si);
    }

    public static void setProductState( String productID, boolean bEnabled, boolean bPurchased )
    {
        SkuInfo si = GetSkuInfo(productID);
        si.enabled = bEnabled;
        si.purchased = bPurchased;
        AddSkuInfo(si);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SkuInfo)) return false;

        SkuInfo skuInfo = (SkuInfo) o;

        return sku.equals(skuInfo.sku);

    }

    @Override
    public int hashCode() {
        return this.sku.hashCode();
    }
}
