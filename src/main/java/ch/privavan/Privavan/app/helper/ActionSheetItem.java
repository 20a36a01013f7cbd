package ch.privavan.Privavan.app.helper;

/**
 * One row of an ActionSheet: the text shown and what a tap on it runs.
 */
public class ActionSheetItem {

    public interface OnClickListener {
        void onClick();
    }

    public String title;
    public OnClickListener itemOnClickListener;

    public ActionSheetItem(String title, OnClickListener itemOnClickListener) {
        this.title = title;
        this.itemOnClickListener = itemOnClickListener;
    }
}
