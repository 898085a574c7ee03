package es.garriren.netip.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * ArrayList whose overridden methods each run under one private lock. Methods not overridden here,
 * such as iterator(), indexOf() and subList(), run without it. A check in one call followed by an
 * action in another is not atomic.
 */
public class ConcurrentList<T> extends ArrayList<T> {
    private final Object trafficLight = new Object();

    @Override
    public int size() {
        int size;

        synchronized (trafficLight) {
            size = super.size();
        }

        return size;
    }

    @Override
    public void clear() {
        synchronized (trafficLight) {
            super.clear();
        }
    }

    @Override
    public boolean add(T o) {
        boolean add = false;

        synchronized (trafficLight) {
            add = super.add(o);
        }

        return add;
    }

    @Override
    public void add(int index, T element) {
        synchronized (trafficLight) {
            super.add(index, element);
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean addAll = false;

        synchronized (trafficLight) {
            addAll = super.addAll(c);
        }

        return addAll;
    }

    @Override
    public boolean remove(Object o) {
        boolean remove = false;

        synchronized (trafficLight) {
            remove = super.remove(o);
        }

        return remove;
    }

    @Override
    public T remove(int index) {
        T remove = null;

        synchronized (trafficLight) {
            remove = super.remove(index); //remove(index) : The size of the list is decremented.
        }

        return remove;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean remove = false;

        synchronized (trafficLight) {
            remove = super.removeAll(c);
        }

        return remove;
    }

    /**
     * The size check and the read happen under one lock, so these never throw on an empty list.
     * They return null instead, which cannot be told apart from a stored null element.
     */
    public T peekFirst() { //read
        T peek = null;

        synchronized (trafficLight) {
            peek = (super.size() == 0 ? null : super.get(0)); //get(0) : The element that was at the front the queue is returned.
        }

        return peek;
    }

    public T peekLast() { //read
        T peek = null;

        synchronized (trafficLight) {
            peek = (super.size() == 0 ? null : super.get(super.size()-1)); //get(size-1) : The element that was at the end of the queue is returned.
        }

        return peek;
    }

    /**
     * For [a, b, c], pollFirst returns a and leaves [b, c]; pollLast then returns c. Removing
     * index 0 shifts every remaining element down.
     */
    public T pollFirst() { //extract
        T poll = null;

        synchronized (trafficLight) {
            poll = (super.size() == 0 ? null : super.remove(0)); //remove(0) : The element that was at the front the queue is returned and removed from the queue, or null if the queue is empty.
        }

        return poll;
    }

    public T pollLast() { //extract
        T poll = null;

        synchronized (trafficLight) {
            int size = super.size();
            poll = (size == 0 ? null : super.remove(size -1)); //remove(size-1) : The element that was at the end of the queue is returned and removed from the queue, or null if the queue is empty.
        }

        return poll;
    }

    @Override
    public boolean contains(Object o) {
        boolean contains = false;

        synchronized (trafficLight) {
            contains = super.contains(o);
        }

        return contains;
    }

    @Override
    public Object[] toArray() {
        Object[] toArray;

        synchronized (trafficLight) {
            toArray = super.toArray();
        }

        return toArray;
    }

    @Override
    public <T1> T1[] toArray(T1[] a) {
        T1[] toArray;

        synchronized (trafficLight) {
            toArray = super.toArray(a);
        }

        return toArray;
    }

    @Override
    public boolean isEmpty() {
        boolean isEmpty;

        synchronized (trafficLight) {
            isEmpty = super.isEmpty();
        }

        return isEmpty;
    }

    @Override
    public T get(int index) {
        T get = null;

        synchronized (trafficLight) {
            get = super.get(index);
        }

        return get;
    }

    @Override
    public T set(int index, T element) {
        T set = null;

        synchronized (trafficLight) {
            set = super.set(index, element);
        }

        return set;
    }

    /**
     * The lock is held for the whole traversal. The monitor is reentrant, so the action may read
     * the list, but a structural change from inside it makes ArrayList.forEach throw
     * ConcurrentModificationException.
     */
    @Override
    public void forEach(Consumer<? super T> action) {
        synchronized (trafficLight) {
            super.forEach(action);
        }
    }
}
