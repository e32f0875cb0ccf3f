/*
 * OkHttp JSON media type with a UTF-8 charset, parsed once when the interface initialises.
 */
package app.constants;

import okhttp3.MediaType;

public interface JsonMediaType {
    MediaType JSON = MediaType.get("application/json; charset=utf-8");
}
