package com.talvovex.alpha.expandable.model;

import java.util.List;

/**
 * A group row of an ExpandableAdapter; its children become the rows below it when expanded.
 */
public interface Parent {
    List<?> getChildList();
}
