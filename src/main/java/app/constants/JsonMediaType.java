package app.constants;

import f.w;

public interface JsonMediaType {
    /**
     * Created once, when the interface is first used. The string includes the charset parameter.
     */
    w JSON = w.d("application/json; charset=utf-8");
}
