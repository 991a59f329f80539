/*
 * Both default methods throw, so implementers must override any method they call.
 */
package unnamed

interface ISerializable {
    fun serializeInto() {
        throw Exception("compilation exception")
    }

    fun deserializeFrom() {
        throw Exception("compilation exception")
    }
}
