/*
 * Holds one effect list row; the name and thumbnail are fixed, and only the selection flag
 * changes.
 */
package app.model;

/**
 * One entry of an effect list: its name, its thumbnail drawable and whether it is selected.
 */
public class EffectItem {
    private final String name;
    private final int thumbnail;
    /**
     * False until set; FilterAdapter reads it to colour the name.
     */
    private boolean selected;

    public EffectItem(String name, int thumbnail) {
        this.name = name;
        this.thumbnail = thumbnail;
    }

    public String getName() {
        return name;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
