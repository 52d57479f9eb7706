/*
 * The constructor is package-private, so only code in the sku package can create one.
 */
package com.priravel.dvdplayer.sku;

/**
 * Keeps the SkuBase defaults: no key, product or ad unit of its own.
 */
public class SkuAmazon extends SkuBase {
	SkuAmazon() {
	}
}
