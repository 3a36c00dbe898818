// Stand-in for an AppCompat support class (obfuscated name, no served package): called members only.
package android.support.v7.a;

/** Callback of the host activity; the delegates only hold it. */
public interface n {
}
