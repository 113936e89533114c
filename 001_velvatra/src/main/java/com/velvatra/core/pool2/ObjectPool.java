/*
 * Reuses dispatcher objects. acquire takes one from the queue or builds it with the factory, and
 * release resets it and keeps it only while the queue is below maxSize. inUse counts the objects
 * handed out, and each acquire may raise maxSize when usage is high, up to hardCap.
 */
package com.velvatra.core.pool2;

import com.velvatra.core.dispatch.BaseDispatcher;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectPool<T extends BaseDispatcher> {
    // 定义工厂接口，接收泛型参数
    public interface ObjectFactory<T extends BaseDispatcher> {
        T create();
    }

    public int maxSize; // 最大阈值

    public final ObjectFactory<T> factory; // 工厂
    public final Queue<T> pool; // 对象存储容器
    public final float growthFactor = 1.5f; // 动态调整系数
    public final int hardCap = 20; // 绝对安全上限
    public final AtomicInteger inUse = new AtomicInteger(0);

    public ObjectPool(int maxPoolSize, ObjectFactory<T> factory) {
        this.maxSize = maxPoolSize;
        this.factory = factory;
        this.pool = new ConcurrentLinkedQueue<>();
    }

    public T acquire() {
        T t = pool.poll();
        if (t == null) {
            t = factory.create();
        }
        // Counted before adjustCapacity so the check includes this acquire.
        inUse.incrementAndGet();
        adjustCapacity();
        return t;
    }

    public void release(T obj) {
        if (obj == null) return;
        obj.reset(); // 必须实现清理逻辑

        // When the queue is full the object is dropped, but inUse is still decremented.
        if (pool.size() < maxSize) {
            obj.reset();
            pool.offer(obj);
        }
        inUse.decrementAndGet();
    }

    public final void adjustCapacity() {
        synchronized (this) {
            int current = inUse.get();
            // Example: with maxSize 10 and inUse 9, 9 exceeds 8, so maxSize becomes min(15, 20) =
            // 15. At 20, min(30, 20) is not larger and nothing changes. This method only ever
            // raises maxSize.
            if (current > maxSize * 0.8) {
                int newSize = Math.min((int) (maxSize * growthFactor), hardCap);
                if (newSize > maxSize) {
                    maxSize = newSize;
                }
            }
        }
    }

}
