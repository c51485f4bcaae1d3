/*
 * Reads and changes push-notification tags from JavaScript through the PushBridge module. Reading
 * tags asks only the first initiated push plugin. Registering and unregistering send the same tag
 * list to every initiated push plugin with a non-null instance. One TagRegistrationCallback is
 * shared by all those providers and counts their replies, so the promise settles once, after the
 * last reply. unregisterAllTags chains the two paths: it fetches the tag list and feeds it to
 * unregisterTags.
 */
package com.calletro.reactnative

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.push_plugin.PushContract
import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI
import com.calletro.reactnative.utils.toList
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray

class ReactNativePushBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

   companion object {
      private const val NAME = "PushBridge"
      private const val TAG = NAME

      private const val getTagsErrorCode = "error_get_tags"
      private const val addTagsErrorCode = "error_add_tags"
      private const val removeTagsErrorCode = "error_remove_tags"
   }

   override fun getName(): String {
      return NAME
   }

   // Settles the promise once every provider has reported back
   class TagRegistrationCallback(val tag: String, val errorMessage: String, var pendingCount: Int, val promise: Promise) : PushTagRegistrationI {
      /**
       * Starts true and can only flip to false, so a single failed provider makes the whole
       * operation reject.
       */
      var allSucceeded = true

      fun handleCompletion(succeeded: Boolean) {
         // Example with pendingCount 2: a success leaves 1 and returns early. A later failure
         // brings it to 0 with allSucceeded false, so the promise rejects with the stored tag as
         // its code.
         allSucceeded = allSucceeded && succeeded
         pendingCount -= 1
         if (pendingCount > 0) {
            return
         }

         // Replies after zero drive the count negative, and returning here keeps the promise from
         // being settled a second time.
         if (pendingCount < 0) {
            // More callbacks arrived than providers were asked
            APLogger.error(TAG, "PushTagRegistrationI callback count mismatch")
            return
         }

         if (allSucceeded) {
            promise.resolve(true)
         } else {
            promise.reject(tag, errorMessage)
         }
      }

      /**
       * Both reply kinds feed the same counter, so one callback class serves both adding and
       * removing tags.
       */
      override fun pushRregistrationTagComplete(pushPluginType: PushPluginsType, success: Boolean) {
         handleCompletion(success)
      }

      override fun pushUnregistrationTagComplete(pushPluginType: PushPluginsType, success: Boolean) {
         handleCompletion(success)
      }
   }

   private fun getPushPlugin(): PushContract? {
      val pushPlugins = PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.PUSH)
      val pushPlugin = pushPlugins.firstOrNull()
      // Only the first initiated push plugin is consulted. With none, this yields null and the
      // callers reject.
      return pushPlugin?.instance as PushContract?
   }

   /**
    * Plugins whose instance is null are dropped, so this list's size is the number of replies
    * TagRegistrationCallback waits for.
    */
   private fun getPushProviders() = PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.PUSH).mapNotNull {
      it.instance as PushContract?
   }

   @ReactMethod
   fun getRegisteredTags(resultPromise: Promise) {
      val pushPlugin = getPushPlugin()

      if (pushPlugin == null) {
         APLogger.error(TAG, "No enabled push plugin instances")
         resultPromise.reject(getTagsErrorCode, "No push plugin instances")
         return
      }

      pushPlugin.getTagList(AppContext.get()) { _, tags ->
         val array = WritableNativeArray()
         // A null tag list from the plugin resolves as an empty array instead of failing.
         tags?.forEach { array.pushString(it) }

         resultPromise.resolve(array)
      }
   }

   @ReactMethod
   fun registerTags(tags: ReadableArray, resultPromise: Promise) {
      if (tags.size() == 0) {
         APLogger.error(TAG, "Empty tag list passed to registerTags")
         resultPromise.reject(addTagsErrorCode, "Empty tag list passed")
         return
      }

      val providers = getPushProviders()

      if (providers.isEmpty()) {
         resultPromise.reject(addTagsErrorCode, "No enabled push plugin instances")
         return
      }

      // The expected reply count is fixed from providers.size before any provider is called, so
      // early replies cannot settle the promise too soon.
      val callback = TagRegistrationCallback(addTagsErrorCode, "Could not register push tags", providers.size, resultPromise)
      val stringTags = tags.toList<String>()

      providers.forEach {
         it.addTagToProvider(AppContext.get(), stringTags, callback)
      }
   }

   @ReactMethod
   fun unregisterAllTags(resultPromise: Promise) {
      val pushPlugin = getPushPlugin()

      if (pushPlugin == null) {
         APLogger.error(TAG, "No enabled push plugin instances")
         // This path rejects with the get-tags error code, not the remove-tags one.
         resultPromise.reject(getTagsErrorCode, "No push plugin instances")
         return
      }

      pushPlugin.getTagList(AppContext.get()) { _, tags ->
         val array = WritableNativeArray()
         tags?.forEach { array.pushString(it) }

         // Delegates to unregisterTags. An empty fetched list therefore ends in its empty-list
         // rejection, and the providers are looked up again there.
         unregisterTags(array, resultPromise)
      }
   }

   @ReactMethod
   fun unregisterTags(tags: ReadableArray, resultPromise: Promise) {
      if (tags.size() == 0) {
         APLogger.error(TAG, "Empty tag list passed to unregisterTags")
         resultPromise.reject(removeTagsErrorCode, "Empty tag list passed")
         return
      }

      val providers = getPushProviders()

      if (providers.isEmpty()) {
         APLogger.error(TAG, "No enabled push plugin instances")
         resultPromise.reject(removeTagsErrorCode, "No enabled push plugin instances")
         return
      }

      val callback = TagRegistrationCallback(removeTagsErrorCode, "Could not unregister push tags", providers.size, resultPromise)
      val stringTags = tags.toList<String>()

      providers.forEach {
         it.removeTagToProvider(AppContext.get(), stringTags, callback)
      }
   }
}
