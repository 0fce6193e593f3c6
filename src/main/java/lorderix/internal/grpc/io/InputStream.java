/*
 * Presents a java.io.InputStream whose behaviour comes from Clojure functions in the
 * lorderix.internal.grpc.codec.io namespace, reached through vars prefixed is-. Class
 * initialization interns the vars and then loads that namespace. The constructor asks is-init for
 * per-instance state. Each override fetches its var on every call and invokes the bound function
 * with this stream as first argument, or falls back to the JDK behaviour when the var is unbound.
 * Because lookups are not cached, rebinding a var changes existing instances at once.
 */
package lorderix.internal.grpc.io;

import clojure.lang.IFn;
import clojure.lang.Numbers;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

public class InputStream extends java.io.InputStream {
    /**
     * internPrivate creates each var before the namespace loads, so the object held here is the
     * one the later load binds; until then isBound is false and the method takes its fallback.
     */
    private static final Var initVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-init");
    private static final Var skipVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-skip");
    private static final Var readNBytesVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-readNBytes");
    private static final Var transferToVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-transferTo");
    private static final Var toStringVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-toString");
    private static final Var readVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-read");
    private static final Var resetVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-reset");
    private static final Var readAllBytesVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-readAllBytes");
    private static final Var markSupportedVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-markSupported");
    private static final Var skipNBytesVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-skipNBytes");
    private static final Var closeVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-close");
    private static final Var cloneVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-clone");
    private static final Var hashCodeVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-hashCode");
    private static final Var markVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-mark");
    private static final Var availableVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-available");
    private static final Var equalsVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-equals");
    /**
     * Arity-specific vars are tried first and the shared is-read or is-readNBytes var second,
     * called with whatever arguments the overload got, so one multi-arity function can serve every
     * overload of that name.
     */
    private static final Var readNBytesBytesIntIntVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-readNBytes-byte<>-int-int");
    private static final Var readNBytesIntVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-readNBytes-int");
    private static final Var readBytesVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-read-byte<>");
    private static final Var readBytesIntIntVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-read-byte<>-int-int");
    private static final Var readVoidVar = Var.internPrivate("lorderix.internal.grpc.codec.io", "is-read-void");

    /**
     * Set once from is-init's result; the functions can read it through the stream passed as their
     * first argument.
     */
    public final Object state;

    static {
        try {
            // Runs after the static field initializers above, so the vars already exist; a failed
            // load aborts class initialization.
            Util.loadWithClass("/lorderix/internal/grpc/codec/io", InputStream.class);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public InputStream(final Object init) {
        final Object bound = initVar.isBound() ? initVar.get() : null;
        if (bound == null) throw new UnsupportedOperationException("lorderix.internal.grpc.codec.io/is-init not defined");
        // The function gets the constructor argument, and element 1 of its result becomes state
        // while element 0 is ignored: a result of [nil {:pos 0}] stores {:pos 0}.
        final Object pair = ((IFn)bound).invoke(init);
        this.state = RT.nth(pair, 1);
    }

    public int readNBytes(final byte[] b,
                          final int off,
                          final int len) {
        // The try exists because the inherited method declares IOException; rethrow lets it escape
        // although this override declares none.
        try {
            Object bound = readNBytesBytesIntIntVar.isBound() ? readNBytesBytesIntIntVar.get() : null;
            if (bound == null) bound = readNBytesVar.isBound() ? readNBytesVar.get() : null;
            // The result must be a Number and is narrowed with intValue; without either var, the
            // inherited readNBytes loops over read(byte[], int, int), which is itself dispatched
            // through this class.
            return bound != null
                ? ((Number)((IFn)bound).invoke(this, b, off, len)).intValue()
                : super.readNBytes(b, off, len);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public byte[] readNBytes(final int len) {
        try {
            Object bound = readNBytesIntVar.isBound() ? readNBytesIntVar.get() : null;
            if (bound == null) bound = readNBytesVar.isBound() ? readNBytesVar.get() : null;
            // The shared is-readNBytes gets two arguments here against four in the overload above.
            return bound != null ? (byte[])((IFn)bound).invoke(this, len) : super.readNBytes(len);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public byte[] readAllBytes() {
        try {
            final Object bound = readAllBytesVar.isBound() ? readAllBytesVar.get() : null;
            return bound != null ? (byte[])((IFn) bound).invoke(this) :  super.readAllBytes();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public long skip(final long n) {
        try {
            final Object bound = skipVar.isBound() ? skipVar.get() : null;
            return bound != null ? ((Number)((IFn) bound).invoke(this, Numbers.num(n))).longValue() : super.skip(n);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void skipNBytes(final long n) {
        try {
            final Object bound = skipNBytesVar.isBound() ? skipNBytesVar.get() : null;
            // The function's return value is ignored, so it can report a short skip only by
            // throwing.
            if (bound != null) ((IFn) bound).invoke(this, Numbers.num(n)); else super.skipNBytes(n);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public int available() {
        try {
            final Object bound = availableVar.isBound() ? availableVar.get() : null;
            return bound != null ? ((Number)((IFn) bound).invoke(this)).intValue() : super.available();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public long transferTo(final java.io.OutputStream out) {
        try {
            final Object bound = transferToVar.isBound() ? transferToVar.get() : null;
            return bound != null
                ? ((Number)((IFn) bound).invoke(this, out)).longValue()
                : super.transferTo(out);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void close() {
        try {
            final Object bound = closeVar.isBound() ? closeVar.get() : null;
            if (bound != null) ((IFn) bound).invoke(this); else super.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void mark(final int readlimit) {
        // No try is needed: IFn.invoke and the inherited mark declare no checked exceptions.
        final Object bound = markVar.isBound() ? markVar.get() : null;
        if (bound != null) ((IFn) bound).invoke(this, readlimit); else super.mark(readlimit);
    }

    public void reset() {
        try {
            final Object bound = resetVar.isBound() ? resetVar.get() : null;
            // The inherited reset throws IOException because mark is unsupported, so a stream that
            // resets needs is-reset.
            if (bound != null) ((IFn)bound).invoke(this); else super.reset();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public boolean markSupported() {
        final Object bound = markSupportedVar.isBound() ? markSupportedVar.get() : null;
        // The result is cast to boolean, so the function must return a Boolean; the inherited
        // answer is false.
        return bound != null ? (boolean)((IFn) bound).invoke(this) : super.markSupported();
    }

    public int read(final byte[] b) {
        try {
            Object bound = readBytesVar.isBound() ? readBytesVar.get() : null;
            if (bound == null) bound = readVar.isBound() ? readVar.get() : null;
            return bound != null ? ((Number)((IFn) bound).invoke(this, b)).intValue() : super.read(b);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public int read(final byte[] b,
                    final int off,
                    final int len) {
        try {
            Object bound = readBytesIntIntVar.isBound() ? readBytesIntIntVar.get() : null;
            if (bound == null) bound = readVar.isBound() ? readVar.get() : null;
            // Without a bound var the inherited method fills the range byte by byte through
            // read(), which then needs its own var.
            return bound != null
                ? ((Number)((IFn)bound).invoke(this, b, off, len)).intValue()
                : super.read(b, off, len);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public int read() {
        try {
            Object bound = readVoidVar.isBound() ? readVoidVar.get() : null;
            if (bound == null) bound = readVar.isBound() ? readVar.get() : null;
            // read() has no inherited body, so it fails here when neither var is bound, and the
            // read-based fallbacks above end here too.
            if (bound == null) throw new UnsupportedOperationException("lorderix.internal.grpc.codec.io/is-read not defined");
            return ((Number)((IFn)bound).invoke(this)).intValue();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public Object clone() {
        try {
            final Object bound = cloneVar.isBound() ? cloneVar.get() : null;
            // Without is-clone, Object.clone throws CloneNotSupportedException since this class is
            // not Cloneable.
            return bound != null ? ((IFn) bound).invoke(this) : super.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String toString() {
        final Object bound = toStringVar.isBound() ? toStringVar.get() : null;
        // The function must return a String here, a Boolean in equals and a Number in hashCode,
        // matching the casts.
        return bound != null ? (String) ((IFn) bound).invoke(this) : super.toString();
    }

    public boolean equals(final Object obj) {
        final Object bound = equalsVar.isBound() ? equalsVar.get() : null;
        return bound != null ? (boolean)((IFn)bound).invoke(this, obj) : super.equals(obj);
    }

    public int hashCode() {
        final Object bound = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        return bound != null ? ((Number)((IFn) bound).invoke(this)).intValue() :  super.hashCode();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the erased cast lets the
        // original throwable escape as is; the return type only lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}
