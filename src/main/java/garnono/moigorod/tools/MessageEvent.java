/*
 * Immutable event holding a single string value set at construction.
 */
package garnono.moigorod.tools;

public class MessageEvent {
    public final String isDirty;

    public MessageEvent(String isDirty) {
        this.isDirty = isDirty;
    }
}
