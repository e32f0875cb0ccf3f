/*
 * Registers the app's generated binding mapper with the merged mapper, so bindings for the app's
 * layouts are looked up through it.
 */
package androidx.databinding;

/**
 * The app's data-binding bootstrap, which DataBindingUtil loads by this name: it merges the app's
 * mapper (the contact list rows) with the mappers that one depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new io.s2.passerelle.zaltaro.app.android.DataBinderMapperImpl());
    }
}
