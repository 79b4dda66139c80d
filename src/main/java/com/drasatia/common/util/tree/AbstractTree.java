package com.drasatia.common.util.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A tree of nodes that a subclass reaches through its root, each node's parent and each node's
 * children by index. Nothing is held here: the views walk the tree through these four methods
 * as they go, so a subclass may load nodes lazily.
 *
 * @param <T> the type of the nodes
 */
public abstract class AbstractTree<T> {

    /**
     * @return the root of the tree, or <code>null</code> for an empty tree
     */
    public abstract T getRoot();

    /**
     * @param pNode a node of the tree
     * @return the parent of <code>pNode</code>, or <code>null</code> for the root
     */
    public abstract T getParentOf(T pNode);

    /**
     * @param pParent a node of the tree
     * @param pIndex the index of the child, from 0 to <code>getChildCount(pParent) - 1</code>
     * @return the child at <code>pIndex</code>
     */
    public abstract T getChildOf(T pParent, int pIndex);

    /**
     * @param pParent a node of the tree
     * @return the number of children of <code>pParent</code>
     */
    public abstract int getChildCount(T pParent);

    /**
     * @return a view of the whole tree, from the root down
     */
    public RecursiveView<T> getRecursiveView() {
        return new RecursiveView<T>(this, Integer.MAX_VALUE);
    }

    /**
     * @param pDepth the number of levels below the root to include: 0 gives the root alone, 1 the
     *            root and its children, and so on
     * @return a view of the tree from the root down to <code>pDepth</code> levels below it
     */
    public RecursiveView<T> getRecursiveView(final int pDepth) {
        if (pDepth < 0) {
            throw new IllegalArgumentException("The depth may not be negative: " + pDepth);
        }
        return new RecursiveView<T>(this, pDepth);
    }

    /**
     * The nodes of a tree from its root down to a given depth, visited depth first with each node
     * before its children (the root first, then the first child and all below it, then the second
     * child, ...).
     *
     * @param <T> the type of the nodes
     */
    public static class RecursiveView<T> {

        private final AbstractTree<T> mTree;

        private final int mDepth;

        RecursiveView(final AbstractTree<T> pTree, final int pDepth) {
            mTree = pTree;
            mDepth = pDepth;
        }

        /**
         * @return an iterator over the nodes of the view; it asks the tree for the children of a
         *         node only when it gets there. It does not remove.
         */
        public Iterator<T> walker() {
            return new Walker();
        }

        /**
         * Keeps, for each level above the next node, the parent and the index of the next child
         * to visit there.
         */
        private class Walker implements Iterator<T> {

            private final List<T> mParents = new ArrayList<T>();

            private final List<Integer> mNextIndexes = new ArrayList<Integer>();

            private T mNext;

            Walker() {
                mNext = mTree.getRoot();
            }

            public boolean hasNext() {
                return mNext != null;
            }

            public T next() {
                if (mNext == null) {
                    throw new NoSuchElementException();
                }
                T current = mNext;
                if (mParents.size() < mDepth && mTree.getChildCount(current) > 0) {
                    mParents.add(current);
                    mNextIndexes.add(Integer.valueOf(0));
                }
                mNext = advance();
                return current;
            }

            /**
             * @return the next node to visit, or <code>null</code> when all have been visited
             */
            private T advance() {
                while (!mParents.isEmpty()) {
                    int last = mParents.size() - 1;
                    T parent = mParents.get(last);
                    int index = mNextIndexes.get(last).intValue();
                    if (index < mTree.getChildCount(parent)) {
                        mNextIndexes.set(last, Integer.valueOf(index + 1));
                        return mTree.getChildOf(parent, index);
                    }
                    mParents.remove(last);
                    mNextIndexes.remove(last);
                }
                return null;
            }

            public void remove() {
                throw new UnsupportedOperationException("The walker of a tree view does not remove");
            }
        }
    }
}
