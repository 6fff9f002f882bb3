/*
 * Reports the value of the source attached last, or the constructor value while none is attached.
 * addSource stops following the previous source's entry, records the new source, and hands the
 * rest of the switch to a u_2 task run through runOnMainThread, so off the main thread it finishes
 * later. g and h call f and j on every tracked source with its entry, starting or stopping them
 * together.
 */
package app.support;

import androidx.lifecycle.c0_2;
import androidx.lifecycle.d0_2;

import app.webview.u_2;

import java.util.Iterator;
import java.util.Map;

public final class MergedLiveData
extends d0_2 {
    public d0_2 currentSource;
    public final c6.d0_2 sourceCache;
    public final Object initialValue;
    public final Object currentValue;
    public s.f_2 sources = new s.f_2();

    public MergedLiveData(Object object) {
        c6.d0_2 mapper = new c6.d0_2(12);
        this.initialValue = object;
        this.sourceCache = mapper;
        this.currentValue = object;
    }

    @Override
    public final Object d() {
        d0_2 source = this.currentSource;
        if (source == null) {
            // Before any addSource call, the constructor value is returned.
            return this.initialValue;
        }
        // The source's own value is returned unchanged.
        Object value = source.d();
        this.sourceCache.getClass();
        return value;
    }

    @Override
    public final void g() {
        Iterator any = this.sources.iterator();
        while (((s.b_2)any).hasNext()) {
            c0_2 entry = (c0_2)((Map.Entry)((s.b_2)any).next()).getValue();
            entry.a.f(entry);
        }
    }

    @Override
    public final void h() {
        Iterator any = this.sources.iterator();
        while (((s.b_2)any).hasNext()) {
            c0_2 entry = (c0_2)((Map.Entry)((s.b_2)any).next()).getValue();
            entry.a.j(entry);
        }
    }

    public final void addSource(d0_2 liveDataSource) {
        r6.g_2.e(liveDataSource, "liveDataSource");
        d0_2 previous = this.currentSource;
        if (previous != null) {
            // The previous source's entry is looked up and j is called on it so its updates stop
            // arriving, while the entry itself stays in sources.
            c0_2 entry = (c0_2)this.sources.c(previous);
            if (entry != null) {
                entry.a.j(entry);
            }
        }
        this.currentSource = liveDataSource;
        AppUtils.runOnMainThread(new u_2(this, 22, liveDataSource));
    }
}
