package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * This ViewGroup connects the child views so that focus change is possible.
 * Classes that inherit from FocusGridLayout can assemble views in a grid-like manner.
 * The focus path will be calculated. It can be navigated via nextUp/Down/Right/Left/Forward-Id.
 * The right to left direction is implemented too, based on the layout direction of this view.
 */
public abstract class FocusGridLayout extends ViewGroup {
    /**
     * Enum for search wise of focus: in one row or column first.
     * ROW causes a search in all children of one row first, before switching to the next row.
     */
    public enum FocusSearchOrder {
        ROW,
        COLUMN
    }

    /**
     * Returns the count of columns of this grid layout.
     */
    public abstract int getColumns();

    /**
     * Returns the count of rows of this grid layout.
     */
    public abstract int getRows();

    /**
     * Returns the view at the position of the grid.
     * @param column column within the grid
     * @param row row within the grid
     */
    protected abstract View getViewAt(int column, int row);

    /**
     * Returns the FocusSearchWise preference. This defines in which order children are searched for valid focus targets
     * in case where multiple targets are possible. The wise decides whether to first search through one row or column.
     */
    protected abstract FocusSearchOrder getFocusSearchWise();

    /**
     * Calculates the focus path. It going through all views in this container and set the next up/down/left/right-Ids
     * to the nearest neighbour. In cases of multiple candidates, the related
     * {@link #getFocusSearchWise()} will be considered.
     */
    public void setupFocusPath() {
        // Loop variables
        int currentRow;
        int currentColumn;

        // Create a set for already processed views
        Set<View> processedViews = new HashSet<>();

        // in a right-to-left layout the right and left directions are swapped
        int goRightFocusDir = View.FOCUS_RIGHT;
        int goLeftFocusDir = View.FOCUS_LEFT;
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            goRightFocusDir = View.FOCUS_LEFT;
            goLeftFocusDir = View.FOCUS_RIGHT;
        }
        for (currentRow = 0; currentRow < getRows(); currentRow++) {
            for (currentColumn = 0; currentColumn < getColumns(); currentColumn++) {
                // Cells are visited row by row, so a view spanning several cells is met first at
                // its top-left cell.
                View currentView = getViewAt(currentColumn, currentRow);
                if (currentView == null || processedViews.contains(currentView) || !currentView.isFocusable()) {
                    // if the view is already processed or not focusable, go to the next one
                    continue;
                }
                // The neighbour searches compare ids, not instances, so every wired child needs
                // its own id; two children sharing an id, NO_ID included, never become targets of
                // each other.
                setFocusInDirection(currentView, getNextUpFocus(currentRow, currentColumn, currentView.getId()),
                        FOCUS_UP);
                setFocusInDirection(currentView, getNextDownFocus(currentRow, currentColumn, currentView.getId()),
                        FOCUS_DOWN);
                // In a right-to-left layout the neighbour in the next higher column is assigned to
                // FOCUS_LEFT, so column 0 is treated as the start edge.
                setFocusInDirection(currentView, getNextRightFocus(currentRow, currentColumn, currentView.getId()),
                        goRightFocusDir);
                setFocusInDirection(currentView, getNextLeftFocus(currentRow, currentColumn, currentView.getId()),
                        goLeftFocusDir);
                setFocusInDirection(currentView, getNextForwardFocus(currentRow, currentColumn, currentView.getId()),
                        FOCUS_FORWARD);
                // Marked only after all five directions are set, so a view spanning several cells
                // is wired once, from the first cell met in row order, and later cells cannot
                // overwrite its ids.
                processedViews.add(currentView);
            }
        }
    }


    /**
     * This function gives the possibility to set focus to a child element, identified by the index.
     * @param index          index of the element, where the layout should be focused
     */
    public void focusByIndex(int index) {
        // getChildAt returns null for an index outside 0..getChildCount()-1, so out-of-range
        // indices leave the focus unchanged.
        View view = getChildAt(index);
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Sets the initial focus to a view with the focusDirection.
     *
     * @param writingDirection direction from which the focus enters, 1 for backward and 2 for forward
     * @param focusTarget target of the focus, 1 or 2 for the whole grid, 4 for the row given by elementHint
     * @param elementHint index of the row to choose if focusTarget is 4, -1 if there is none
     */
    public void setInitialFocus(int writingDirection, int focusTarget, int elementHint) {
        // writingDirection 1 enters at the last row and end edge, 2 at row 0 and start edge; any
        // other writingDirection or focusTarget leaves the focus unchanged.
        View view = null;

        // search modes: 2 counts the index upwards, 1 counts it downwards
        switch (focusTarget) {
            case 1:
            case 2: {
                switch (writingDirection) {
                    case 1:
                        // Entering backward starts at the last row, scanning from column 0 upwards
                        // in RTL and from the last column downwards otherwise.
                        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            view = searchFirstFocusableView(getRows() - 1, getRows() - 1, 0, 1, 2);
                        } else {
                            view = searchFirstFocusableView(getRows() - 1, getRows() - 1, getColumns() - 1, 1, 1);
                        }
                        break;
                    case 2:
                        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            view = searchFirstFocusableView(0, getRows() - 1, getColumns() - 1, 2, 1);
                        } else {
                            view = searchFirstFocusableView(0, getRows() - 1, 0, 2, 2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4: {
                switch (writingDirection) {
                    case 1:
                        // if no hint was given (-1) or hint is to large, hint will be corrected
                        if (elementHint == -1 || elementHint > getRows() - 1) {
                            elementHint = getRows() - 1;
                        }
                        // Only the hinted row is searched here, because the outer cycle starts at
                        // elementHint and counts upwards with elementHint as its finish.
                        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            view = searchFirstFocusableView(elementHint, elementHint, 0, 2, 2);
                        } else {
                            view = searchFirstFocusableView(elementHint, elementHint, getColumns() - 1, 2, 1);
                        }
                        break;
                    case 2:
                        // if no hint was given (-1) or hint is to large, hint will be corrected
                        if (elementHint == -1 || elementHint > getRows() - 1) {
                            elementHint = 0;
                        }
                        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            view = searchFirstFocusableView(elementHint, elementHint, getColumns() - 1, 2, 1);
                        } else {
                            view = searchFirstFocusableView(elementHint, elementHint, 0, 2, 2);
                        }
                        break;
                    default:
                        break;
                }
                // The hinted row holds no focusable view, so the rows above and below it are
                // tried.
                if (view == null) {
                    // searching for the nearest next focusable view
                    view = searchNearestFocusableView(elementHint, writingDirection);
                }
                break;
            }
            default:
                break;
        }
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Searches the nearest Focusable view in the given direction, starting at the given row.
     *
     * @param rowHint row to start with
     * @param writingDirection direction of search, 1 for backward and 2 for forward
     * @return view, which is focusable, or null
     */
    private View searchNearestFocusableView(int rowHint, int writingDirection) {
        // Both searches start at rowHint; the next search walks rows towards the last row, the
        // prev search towards row 0, both scanning each row from the entry edge.
        View viewPrevInRow = null;
        View viewNextInRow = null;
        switch (writingDirection) {
            case 1:
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    viewNextInRow = searchFirstFocusableView(rowHint, getRows() - 1, 0, 2, 2);
                    viewPrevInRow = searchFirstFocusableView(rowHint, getRows() - 1, 0, 1, 2);

                } else {
                    viewNextInRow = searchFirstFocusableView(rowHint, getRows() - 1, getColumns() - 1, 2, 1);
                    viewPrevInRow = searchFirstFocusableView(rowHint, getRows() - 1, getColumns() - 1, 1, 1);
                }
                break;
            case 2:
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    viewNextInRow =
                            searchFirstFocusableView(rowHint, getRows() - 1, getColumns() - 1, 2, 1);
                    viewPrevInRow =
                            searchFirstFocusableView(rowHint, getRows() - 1, getColumns() - 1, 1, 1);

                } else {
                    viewNextInRow = searchFirstFocusableView(rowHint, getRows() - 1, 0, 2, 2);
                    viewPrevInRow = searchFirstFocusableView(rowHint, getRows() - 1, 0, 1, 2);
                }
                break;
            default:
                break;
        }
        // When both differ, backward prefers the smaller column and forward the larger; on equal
        // columns the view from the rows below wins. Example: backward with prev at column 1 and
        // next at column 3 returns prev.
        if (viewPrevInRow != null && viewNextInRow != null) { // both found
            if (viewPrevInRow == viewNextInRow) { // both searches found the same view
                return viewPrevInRow;
            } else { // the searches found different views
                switch (writingDirection) {
                    case 1:
                        if (getColumnOfElement(viewPrevInRow) < getColumnOfElement(viewNextInRow)) {
                            return viewPrevInRow;
                        } else {
                            return viewNextInRow;
                        }
                    case 2:
                        if (getColumnOfElement(viewPrevInRow) > getColumnOfElement(viewNextInRow)) {
                            return viewPrevInRow;
                        } else {
                            return viewNextInRow;
                        }
                    default:
                        return null;
                }
            }
        } else if (viewPrevInRow != null) { // found a focusable view
            return viewPrevInRow;
        } else if (viewNextInRow != null) { // found another focusable view
            return viewNextInRow;
        }
        return null; // nothing found
    }

    /**
     * Search the first focusable view within the defined region.
     *
     * @param startOuter        start index of the outer cycle (first direction)
     * @param finishOuter       finish index of the outer cycle (first direction)
     * @param startInner        start index of the inner cycle (second direction)
     * @param outerSearchMode   defines the direction of the outer cycle, 2 counts upwards, otherwise downwards
     * @param innerSearchMode   defines the direction of the inner cycle, 2 counts upwards, otherwise downwards
     * @return view if focusable, null otherwise
     */
    private View searchFirstFocusableView(int startOuter, int finishOuter, int startInner,
                                          int outerSearchMode, int innerSearchMode) {
        // A descending cycle always runs down to index 0; the finish values bound only ascending
        // cycles. Example: startOuter 3 with mode 1 visits rows 3, 2, 1, 0.
        View view = null;
        int finishInner;


        // With the ROW search wise the outer cycle runs over the rows and the inner one over the columns.
        // With the COLUMN search wise the outer cycle runs over the columns, so start, finish and
        // direction of both cycles are swapped.
        if (getFocusSearchWise() == FocusSearchOrder.ROW) {
            finishInner = getColumns() - 1; // first normalization
        } else {
            // second normalization
            finishInner = finishOuter;
            // After this swap the outer cycle walks columns and the inner one rows, but getViewAt
            // below still receives the column first.
            finishOuter = getColumns() - 1;
            int temp = startOuter;
            startOuter = startInner;
            startInner = temp;
            temp = outerSearchMode;
            outerSearchMode = innerSearchMode;
            innerSearchMode = temp;
        }
        for (int indexOuter = startOuter;
             ((outerSearchMode == 2) ? indexOuter <= finishOuter : indexOuter >= 0) && view
                     == null;
             indexOuter += (outerSearchMode == 2) ? 1 : -1) {
            for (int indexInner = startInner;
                 ((innerSearchMode == 2) ? indexInner <= finishInner : indexInner >= 0)
                         && view == null; indexInner += (innerSearchMode == 2) ? 1 : -1) {
                View candidate = null;
                //the row and column will be only normalized during the view search.
                if (getFocusSearchWise() == FocusSearchOrder.ROW) {
                    candidate = getViewAt(indexInner, indexOuter);
                } else if (getFocusSearchWise() == FocusSearchOrder.COLUMN) {
                    candidate = getViewAt(indexOuter, indexInner);

                }
                // Empty cells are skipped; the view == null test in both loop conditions ends the
                // search at the first hit.
                if (candidate != null && candidate.isFocusable()) {
                    //first focusable view is used
                    view = candidate;
                }
            }
        }
        return view;
    }

    /**
     * The view will be assigned to the specified direction.
     * @param view the view where the nextId's will be set
     * @param targetView the target to where the indicated direction will point
     * @param direction the direciton of the target view
     */
    private void setFocusInDirection(View view, View targetView, int direction) {
        switch (direction) {
            case FOCUS_UP:
                if (targetView != null) {
                    view.setNextFocusUpId(targetView.getId());
                } else {
                    // if there is no target, then the focus is on itself
                    view.setNextFocusUpId(view.getId());
                }
                break;
            case FOCUS_DOWN:
                if (targetView != null) {
                    view.setNextFocusDownId(targetView.getId());
                } else {
                    view.setNextFocusDownId(view.getId());
                }
                break;
            case FOCUS_LEFT:
                if (targetView != null) {
                    view.setNextFocusLeftId(targetView.getId());
                } else {
                    view.setNextFocusLeftId(view.getId());
                }
                break;
            case FOCUS_RIGHT:
                if (targetView != null) {
                    view.setNextFocusRightId(targetView.getId());
                } else {
                    view.setNextFocusRightId(view.getId());
                }
                break;
            case FOCUS_FORWARD:
                // With NO_ID here, the forward check in FocusEventDispatcher can never match, so
                // forward navigation stops at this view.
                if (targetView != null) {
                    view.setNextFocusForwardId(targetView.getId());
                } else {
                    view.setNextFocusForwardId(View.NO_ID);// -1 should be used instead of view.getId()
                }
                break;
            // Direction values other than these five change nothing.
            default:
                break;
        }

    }


    /**
     * Returns the view which is the next to the right of the element indicated by row and column.
     * If the row contains only on element, null will be returned and not the itself.
     * @param row the row of the target element
     * @param column  the column of the target element
     * @param targetElementId the resourceId of that element
     * @return at the given row and column name or null if there is no element.
     */
    private View getNextRightFocus(int row, int column, int targetElementId) {
        // check elements of the row, starting from the next oneionto the right
        int currentColumn = column + 1;
        // checking if element exists, is focusable id not like ourselves
        while (true) {
            // The search stops at the row end without wrapping, and steps over cells carrying the
            // start view's id, such as the rest of a spanning view.
            if (currentColumn >= getColumns()) {// if no element could be found to the right, return null
                return null;
            }
            View currentView = getViewAt(currentColumn, row);
            if (currentView != null
                    && currentView.getId() != targetElementId
                    && currentView.isFocusable()) {
                return currentView;
            }
            currentColumn++;
        }
    }

    /**
     * Returns the view which is the next to the left of the element indicated by row and column.
     * If the row contains only on element, null will be returned and not the itself.
     * @param row the row of the target element
     * @param column  the column of the target element
     * @param targetElementId the resourceId of that element
     * @return at the given row and column name or null if there is no element.
     */
    private View getNextLeftFocus(int row, int column, int targetElementId) {
        int currentColumn = column - 1;
        while (true) {
            if (currentColumn < 0) {// if no element could be found to the left, return null
                return null;
            }
            View currentView = getViewAt(currentColumn, row);
            if (currentView != null
                    && currentView.getId() != targetElementId
                    && currentView.isFocusable()) {
                return currentView;
            }
            currentColumn--;
        }
    }

    /**
     * Returns the view which is the next down of the element indicated by row and column.
     * If there is only one row, than the behavior is the same as due to #getNextRightFocus.
     * @param row the row of the target element
     * @param column  the column of the target element
     * @param targetElementId the resourceId of that element
     * @return at the given row and column name or null if there is no element.
     */
    private View getNextDownFocus(int row, int column, int targetElementId) {
        // remembers the current candidate
        View viewDown = null;

        // The behavior of method differs here: if there is only 1 row,
        // than this method should perform same as getNextRightFocus with a special case:
        //   in cycle from the current column to the finish column.
        if (getRows() == 1) {
            int currentColumn = column + 1;
            while (true) {
                if (currentColumn >= getColumns()) {
                    return null;
                }
                View currentView = getViewAt(currentColumn, row);
                if (currentView != null
                        && currentView.getId() != targetElementId
                        && currentView.isFocusable()) {
                    return currentView;
                }
                currentColumn++;
            }
        } else {
            // if there is more than one row, the nearest view in the rows below is searched
            View curBottomView = null;
            int currentRow = row + 1;
            /* search the next view to the down */
            while (currentRow < getRows() && viewDown == null) {
                // getColumns() exceeds any column distance, so the first candidate always wins the
                // first comparison; on equal distance the lower column wins because columns are
                // scanned upwards. Example: from column 2 with candidates at 1 and 3, down picks
                // 1.
                int minColumnDistance = getColumns();

                for (int currentColumn = 0; currentColumn < getColumns(); currentColumn++) {
                    View currentView = getViewAt(currentColumn, currentRow);
                    if (currentView != null
                            && currentView.getId() != targetElementId
                            && currentView.isFocusable()) {
                        if (minColumnDistance > Math.abs(currentColumn - column)) {
                            curBottomView = currentView;
                            minColumnDistance = Math.abs(currentColumn - column);
                        }
                    }
                }
                // viewDown stays null after a row without candidates, so the loop moves on; the
                // first row holding any candidate ends the search and deeper rows are not
                // compared.
                viewDown = curBottomView;
                currentRow++;
            }
            return viewDown;
        }
    }

    /**
     * Returns the view which is the next up of the element indicated by row and column.
     * If there is only one row, than the behavior is the same as due to #getNextLeftFocus.
     * @param row the row of the target element
     * @param column  the column of the target element
     * @param targetElementId the resourceId of that element
     * @return at the given row and column name or null if there is no element.
     */
    private View getNextUpFocus(int row, int column, int targetElementId) {
        // remembers the current candidate
        View viewUp = null;
        // The behavior of method differs here: if there is only 1 row,
        // than this method should perform same as getNextLeftFocus.
        if (getRows() == 1) {
            int currentColumn = column - 1;
            while (true) {
                if (currentColumn < 0) {
                    return null;
                }
                View currentView = getViewAt(currentColumn, row);
                if (currentView != null
                        && currentView.getId() != targetElementId
                        && currentView.isFocusable()) {
                    return currentView;
                }
                currentColumn--;
            }
        } else {
            // if there is more than one row, the rows above the target element are searched
            // and the view with the nearest column is taken
            if (row > 0) {
                View curUpView = null;
                // search in the next view to the up
                for (int currentRow = row - 1; currentRow >= 0 && viewUp == null; currentRow--) {
                    int minColumnDistance = getColumns();
                    // Columns are scanned downwards here, so equal distances go to the higher
                    // column: from column 2 with candidates at 1 and 3, up picks 3.
                    for (int currentColumn = getColumns() - 1; currentColumn >= 0; currentColumn--) {
                        View currentView = getViewAt(currentColumn, currentRow);
                        if (currentView != null
                                && currentView.getId() != targetElementId
                                && currentView.isFocusable()) {
                            if (minColumnDistance > Math.abs(currentColumn - column)) {
                                curUpView = currentView;
                                minColumnDistance = Math.abs(currentColumn - column);
                            }
                        }
                    }
                    // just assign the nearest view found so far as the result
                    viewUp = curUpView;
                }
            }
        }
        return viewUp;
    }

    /**
     * Returns the view which is the next one in forward direction to row and column.
     * @param row the start row
     * @param column  the start column
     * @param targetElementId the resourceId of that element
     * @return next view or null if there is no next view, like itself.
     */
    private View getNextForwardFocus(int row, int column, int targetElementId) {
        View viewForward = null;

        // Forward never wraps: past the last cell in search order null is returned, which
        // setFocusInDirection turns into NO_ID.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (getFocusSearchWise() == FocusSearchOrder.COLUMN) {
                int startRow;
                // RTL column order: the rest of this column below the view, then the columns
                // towards column 0, each from row 0.
                for (int indexOuter = column; indexOuter >= 0 && viewForward == null; indexOuter--) {
                    // if is first cycle we start from row + 1
                    startRow = (indexOuter == column) ? row + 1 : 0;
                    for (int indexInner = startRow; indexInner < getRows(); indexInner++) {
                        View currentView = getViewAt(indexOuter, indexInner);
                        if (currentView != null && currentView.getId() != targetElementId
                                && currentView.isFocusable()) {
                            viewForward = currentView;
                            break;
                        }
                    }
                }
            } else {
                int startColumn;
                for (int indexOuter = row; indexOuter < getRows() && viewForward == null;
                     indexOuter++) {
                    // RTL row order: the rest of the row towards column 0, then each following row
                    // from its last column.
                    startColumn = (indexOuter == row) ? column - 1 : getColumns() - 1;
                    for (int indexInner = startColumn; indexInner >= 0; indexInner--) {
                        View currentView = getViewAt(indexInner, indexOuter);
                        if (currentView != null && currentView.getId() != targetElementId
                                && currentView.isFocusable()) {
                            viewForward = currentView;
                            break;
                        }
                    }
                }
            }
        } else {
            if (getFocusSearchWise() == FocusSearchOrder.COLUMN) {
                int startRow;
                for (int indexOuter = column; indexOuter < getColumns() && viewForward == null;
                     indexOuter++) {
                    // if is first cycle we start from row + 1
                    startRow = (indexOuter == column) ? row + 1 : 0;
                    for (int indexInner = startRow; indexInner < getRows(); indexInner++) {
                        View currentView = getViewAt(indexOuter, indexInner);
                        if (currentView != null && currentView.getId() != targetElementId
                                && currentView.isFocusable()) {
                            viewForward = currentView;
                            break;
                        }
                    }
                }
            } else {
                int startColumn;
                for (int indexOuter = row; indexOuter < getRows() && viewForward == null;
                     indexOuter++) {
                    // Example: with 3 columns and a start at row 0, column 2, row 0 has nothing
                    // after it, so row 1 is scanned from column 0.
                    startColumn = (indexOuter == row) ? column + 1 : 0;
                    for (int indexInner = startColumn; indexInner < getColumns(); indexInner++) {
                        View currentView = getViewAt(indexInner, indexOuter);
                        if (currentView != null && currentView.getId() != targetElementId
                                && currentView.isFocusable()) {
                            viewForward = currentView;
                            break;
                        }
                    }
                }
            }
        }

        return viewForward;
    }

    /**
     * Search view coordinates of given element.
     *
     * @param element element to find
     * @return Coordinates of the element or null if element was not found
     */
    private CellCoordinates<Integer, Integer> findElementCoordinates(View element) {
        CellCoordinates<Integer, Integer> result = null;
        int layoutColumnsCount = this.getColumns();
        int layoutRowCount = this.getRows();
        for (int column = 0; column < layoutColumnsCount; column++) {
            for (int row = 0; row < layoutRowCount; row++) {
                // Assumes children were added in row-major order, so child index = columns * row +
                // column; with 4 columns, row 1 and column 2 is child 6. A view outside that range
                // gives null, and every call rescans the whole grid.
                if (this.getChildAt(layoutColumnsCount * row + column) == element) {
                    result = new CellCoordinates<>(column, row);
                }
            }
        }

        return result;
    }

    /**
     * Returns the index of the giben element.
     * @param element the element
     * @return the index of the given element.
     * E.g. if element is located at row 2 and column 3 and there are 4 column, then the index is 2 * 4 + 3 = 11
     * -1 will be returned, if given element was not found
     */
    public int getIndexOfElement(View element) {
        int result = -1;
        CellCoordinates<Integer, Integer> elementCoordinates = findElementCoordinates(element);
        if (elementCoordinates != null) {
            result = elementCoordinates.first + this.getColumns() * elementCoordinates.second;

        }
        return result;
    }

    /**
     * Returns the row of the element or -1 if element does not found.
     * @param element the element
     * @return the row or -1 in case no element can be found.
     */
    public int getRowOfElement(View element) {
        int result = -1;
        CellCoordinates<Integer, Integer> elementCoordinates = findElementCoordinates(element);
        if (elementCoordinates != null) {
            result = elementCoordinates.second;
        }
        return result;
    }

    /**
     * Returns the column of the element or -1 if element does not found.
     * @param element the element
     * @return the column or -1 in case no element can be found.
     */
    public int getColumnOfElement(View element) {
        int result = -1;
        CellCoordinates<Integer, Integer> elementCoordinates = findElementCoordinates(element);
        if (elementCoordinates != null) {
            result = elementCoordinates.first;
        }
        return result;
    }

    public FocusGridLayout(Context context) {
        super(context);
    }

    public FocusGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FocusGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
