/*
 * Defines the runtime exception a player reports, carrying an API error code, an optional
 * engine-specific code and engine name, and the source that failed. It can be created directly,
 * from a Builder, or from a lambda that configures a Builder. The builder paths fill in a default
 * code and message when these are left unset. The companion holds the code strings.
 */
package com.drabelix.player.base

/**
 * PlayerException typically exposed from player implementation.
 */
public class PlayerException(
	/**
	 * Error code from the engine rebased to our player API.
	 */
	public val code: String,
	message: String,
	public val nativeCode: String?,
	public val engine: String?,
	public val source: Source?,
	cause: Throwable?
) : RuntimeException(message, cause) {

	public class Builder {
		public var code: String? = null
		public var message: String? = null
		public var nativeCode: String? = null
		public var engine: String? = null
		public var source: Source? = null
		public var cause: Throwable? = null

		/**
		 * Goes through the Builder constructor, so the code and message defaults apply.
		 */
		public fun build(): PlayerException = PlayerException(this)
	}
	public constructor(block: Builder.() -> Unit) : this(Builder().apply(block))

	/**
	 * Unset fields fall back: the code becomes CODE_PLAYER_ERROR and the message "Playback
	 * failed", so PlayerException {} has code F00.
	 */
	public constructor(builder: Builder) : this(
		code = builder.code ?: CODE_PLAYER_ERROR,
		message = builder.message ?: "Playback failed",
		nativeCode = builder.nativeCode,
		engine = builder.engine,
		source = builder.source,
		cause = builder.cause
	)

	public companion object {
		public const val CODE_GENERAL_ERROR = "A00"
		public const val CODE_API_ERROR = "B00"
		public const val CODE_DEVICE_UNSUPPORTED = "C00"
		public const val CODE_NETWORK_ERROR = "D00"
		public const val CODE_NETWORK_SLOW = "D01"
		public const val CODE_AUTHORIZATION_ERROR = "E00"
		public const val CODE_PLAYER_ERROR = "F00"
		public const val CODE_PLAYER_SOURCE_UNAVAILABLE = "F09"
		public const val CODE_DOWNLOAD_ERROR = "G00"
		public const val CODE_DOWNLOAD_PROGRESS = "G01"
		public const val CODE_DOWNLOAD_SPACE = "G02"
		public const val CODE_DOWNLOAD_EXPIRED = "G03"
	}

	/**
	 * With engine "E", nativeCode "42" and message "Boom", this yields PlayerException(E 42):
	 * Boom. Without a nativeCode, the parenthesised part is skipped.
	 */
	override fun toString(): String {
		val o = StringBuilder("PlayerException")
		if (nativeCode != null) {
			o.append("(")
			o.append(engine)
			o.append(" ")
			o.append(nativeCode)
			o.append(")")
		}
		if (!message.isNullOrEmpty()) {
			o.append(": ")
			o.append(message)
		}
		return o.toString()
	}
}
