/*
 * Registers a Jackson module that wraps each standard CollectionDeserializer so that a collection
 * given as a whitespace-only string deserializes to null instead of being parsed. The modifier
 * wraps deserializers when they are looked up. createContextual wraps the per-property copy again
 * so the check is kept. Other tokens and strings fall through to normal collection handling.
 */
package nl.telmelia.vaster.library.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.deser.std.CollectionDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.type.CollectionType
import kotlin.text.Regex

class XmlWhiteSpaceModule : SimpleModule() {

	override fun setupModule(context: Module.SetupContext) {
		super.setupModule(context)
		context.addBeanDeserializerModifier(object : BeanDeserializerModifier() {
			override fun modifyCollectionDeserializer(config: DeserializationConfig?,
													  type: CollectionType?,
													  beanDesc: BeanDescription?,
													  deserializer: JsonDeserializer<*>): JsonDeserializer<*> {
				// Other deserializer types go through the default modifier.
				return if (deserializer is CollectionDeserializer) {
					CustomizedCollectionDeserialiser(deserializer)
				} else {
					super.modifyCollectionDeserializer(config, type, beanDesc, deserializer)
				}
			}
		})
	}

	private class CustomizedCollectionDeserialiser : CollectionDeserializer {

		constructor(src: CollectionDeserializer) : super(src)

		override fun createContextual(ctxt: DeserializationContext, property: BeanProperty?): CollectionDeserializer {
			val deserializer: CollectionDeserializer = super.createContextual(ctxt, property)
			// Without this second wrap, the contextual copy made by the base class would lose the
			// whitespace check.
			return CustomizedCollectionDeserialiser(deserializer)
		}

		override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): Collection<Any?>? {
			// Only string tokens are checked; array and object tokens go straight to the base
			// deserializer.
			if (jp.currentToken == JsonToken.VALUE_STRING) {
				val s = jp.text
				// If a string consists only of whitespace (spaces, newlines, tabs), it is not parsed
				if (Regex("^[\\r\\n\\t ]+$").matches(s)) {
					// For example, "\n\t " returns null, but "" has no characters to match the
					// one-or-more pattern, so it falls through to the base class.
					return null
				}
			}
			return super.deserialize(jp, ctxt)
		}

	}
}
