/*
 * Presents a java.io.OutputStream whose writes, flush and close are carried out by Clojure
 * functions from the same namespace, found through vars prefixed os-. It follows the input
 * stream's protocol: vars interned before the namespace loads, per-instance state from element 1
 * of os-init's result, and a fresh var lookup on every call with the JDK method as fallback.
 */
package lorderix.internal.grpc.io;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

public class OutputStream extends java.io.OutputStream {
    private static final Var initVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-init");
    private static final Var writeVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-write");
    private static final Var equalsVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-equals");
    private static final Var cloneVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-clone");
    private static final Var toStringVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-toString");
    private static final Var closeVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-close");
    private static final Var flushVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-flush");
    private static final Var hashCodeVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-hashCode");
    /**
     * Arity-specific vars come first; os-write is shared and gets two or four arguments depending
     * on the overload, so one multi-arity function can serve all three.
     */
    private static final Var writeIntVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-write-int");
    private static final Var writeBytesIntIntVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-write-byte<>-int-int");
    private static final Var writeBytesVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "os-write-byte<>");

    public final Object state;

    static {
        try {
            Util.loadWithClass("/lorderix/internal/grpc/codec/io", OutputStream.class);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public OutputStream(final Object init) {
        final Object bound = initVar.isBound() ? initVar.get() : null;
        if (bound == null)
            throw new UnsupportedOperationException("lorderix.internal.grpc.codec.io/os-init not defined");
        // os-init must be bound; its result must have an element at index 1, which becomes state.
        final Object pair = ((IFn)bound).invoke(init);
        this.state = RT.nth(pair, 1);
    }

    public void write(final int b) {
        try {
            Object bound = writeIntVar.isBound() ? writeIntVar.get() : null;
            if (bound == null) bound = writeVar.isBound() ? writeVar.get() : null;
            // write(int) has no inherited body, so it fails when neither var is bound, and the
            // inherited array writes reach this method byte by byte and fail the same way.
            if (bound != null)
                ((IFn)bound).invoke(this, b);
            else
                throw new UnsupportedOperationException("lorderix.internal.grpc.codec.io/os-write not defined");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void write(final byte[] b, final int off, final int len) {
        try {
            Object bound = writeBytesIntIntVar.isBound() ? writeBytesIntIntVar.get() : null;
            if (bound == null) bound = writeVar.isBound() ? writeVar.get() : null;
            if (bound != null)
                ((IFn)bound).invoke(this, b, off, len);
            else
                super.write(b, off, len);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void write(final byte[] b) {
        try {
            Object bound = writeBytesVar.isBound() ? writeBytesVar.get() : null;
            if (bound == null) bound = writeVar.isBound() ? writeVar.get() : null;
            if (bound != null)
                ((IFn)bound).invoke(this, b);
            else
                super.write(b);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void flush() {
        try {
            final Object bound = flushVar.isBound() ? flushVar.get() : null;
            // Without is-flush or is-close bound, the inherited methods do nothing.
            if (bound != null) ((IFn)bound).invoke(this); else super.flush();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void close() {
        try {
            final Object bound = closeVar.isBound() ? closeVar.get() : null;
            if (bound != null) ((IFn)bound).invoke(this); else super.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Object clone() {
        try {
            final Object bound = cloneVar.isBound() ? cloneVar.get() : null;
            // Without os-clone, Object.clone throws CloneNotSupportedException since this class is
            // not Cloneable.
            return bound != null ? ((IFn)bound).invoke(this) : super.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String toString() {
        final Object bound = toStringVar.isBound() ? toStringVar.get() : null;
        // The function must return a String here, a Boolean in equals and a Number in hashCode,
        // matching the casts.
        return bound != null ? (String)((IFn)bound).invoke(this) : super.toString();
    }

    public boolean equals(final Object obj) {
        final Object bound = equalsVar.isBound() ? equalsVar.get() : null;
        return bound != null ? (boolean)((IFn)bound).invoke(this, obj) : super.equals(obj);
    }

    public int hashCode() {
        final Object bound = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        return bound != null ? ((Number)((IFn)bound).invoke(this)).intValue() : super.hashCode();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The erased cast lets the original throwable escape unwrapped; the return type exists so
        // callers can write throw rethrow(t).
        throw (T) thrown;
    }
}
