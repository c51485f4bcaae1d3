/*
 * Reports which engine and version a player factory uses. Factories that implement this sealed
 * interface supply their own values, and from wraps any other factory in Fixed, deriving a name
 * from its class.
 */
package com.drabelix.tvbridge.global.utils

import com.drabelix.player.base.PlayerFactoryBase

public sealed interface PlayerFactoryVersion {
    public val engineName: String
    public val engineVersion: String

    private data class Fixed(
        override val engineName: String,
        override val engineVersion: String,
    ) : PlayerFactoryVersion

    public companion object {
        public fun from(factory: PlayerFactoryBase): PlayerFactoryVersion = (factory as? PlayerFactoryVersion).let {
            val temp: PlayerFactoryVersion? = factory as? PlayerFactoryVersion
            // For example, a class named PlayerFactoryFooCustomized yields engine name "foo" and
            // version "0.0.0".
            if (temp != null) temp else Fixed(
                engineName = factory.javaClass.simpleName
                    .replace("PlayerFactory", "")
                    .replace("Customized", "")
                    .lowercase(),
                engineVersion = "0.0.0",
            )
        }
    }
}
