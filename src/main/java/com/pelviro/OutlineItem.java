/*
 * Holds one entry of a document outline: its id, its parent's id, its nesting level, whether it
 * has a parent or children, its title, its target page and an expand value. Lists of these are
 * returned by PDFLib.getOutlineItemlist. Every field except the expand value is fixed at
 * construction.
 */
package com.pelviro;

import java.io.Serializable;

public class OutlineItem implements Serializable {

    private int mitemId;
    private int mparent;
    private int mlevel;
    private boolean mhasParent;
    private boolean mhasChild;
    private String mtitle;
    private int mExpand;
    private int mPageNum;

    public OutlineItem(int itemid, int parent, int level, boolean bHasParent, boolean bHasChild, int nPage, String title) {
        mitemId = itemid;
        mparent = parent;
        mlevel = level;
        mhasParent = bHasParent;
        mhasChild = bHasChild;
        mtitle = title;
        // The expand value starts at 0 and changes only through setExpand.
        mExpand = 0;
        mPageNum = nPage;
    }

    public int getItemId() {
        return mitemId;
    }

    public int getParent() {
        return mparent;
    }

    public int getLevel() {
        return mlevel;
    }

    /**
     * The boolean flags are exposed as 1 or 0 rather than true or false.
     */
    public int hasParent() {
        return mhasParent ? 1 : 0;
    }

    public int hasChild() {
        return mhasChild ? 1 : 0;
    }

    public String getTitle() {
        return mtitle;
    }

    public int isExpand() {
        return mExpand;
    }

    /**
     * Returns the value just stored, so a caller can set it and use it in one expression.
     */
    public int setExpand(int isExpand) {
        mExpand = isExpand;
        return mExpand;
    }

    public int getPageNum() {
        return mPageNum;
    }

}
