// Stand-in for Fetch2 (com.tonyodev.fetch2core): the callback type of Fetch.enqueue.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
