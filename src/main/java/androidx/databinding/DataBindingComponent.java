package androidx.databinding;

/**
 * The app's data-binding component, which the runtime names in its signatures: the app binds no
 * instance adapters, so it has no members.
 */
public interface DataBindingComponent {
}
