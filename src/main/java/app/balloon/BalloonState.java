package app.balloon;

import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;

@Metadata(bv = {1, 0, 3}, d1 = "\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\b6\u0018\u00002\u00020\u0001B\t\b\u0002\u00a2\u0006\u0004\b\u0002\u0010\u0003\u0082\u0001\u0004\u0004\u0005\u0006\u0007\u00a8\u0006\b", d2 = {"Lc/e/a/q0/f;", "", "<init>", "()V", "Lc/e/a/q0/d;", "Lc/e/a/q0/c;", "Lc/e/a/q0/e;", "Lc/e/a/q0/b;", "balloon_release"}, k = 1, mv = {1, 4, 1})
public abstract class BalloonState {
    private BalloonState() {}

    // Constructor used by the sealed subclasses.
    public BalloonState(DefaultConstructorMarker marker) {
        this();
    }
}
