// Stand-in for Expo's EventDispatcher (see AppContext): the property's name is the event's name,
// and calling the property hands the event with its payload to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { payload -> thisRef.appContext.dispatchEvent(thisRef, property.name, payload) }
}
