/*
 * Concrete flavor class; it overrides nothing, so FlavorBase defaults apply.
 */
package com.drabelix.tvbridge

class Flavor: FlavorBase()
