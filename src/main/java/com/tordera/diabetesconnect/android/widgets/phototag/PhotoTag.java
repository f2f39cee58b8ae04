package com.tordera.diabetesconnect.android.widgets.phototag;

import com.tordera.diabetesconnect.android.communication.vo.VOUserTag;

/**
 * A user tag as the photo screen shows it: equal by name, and flagged deleted when it is taken
 * off the photo. A tag without id is new.
 */
public class PhotoTag extends VOUserTag {

    private boolean deleted;

    public PhotoTag(String name) {
        setName(name);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhotoTag && getName().equals(((PhotoTag) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * The name, as the suggestion list shows it and puts it into the input.
     */
    @Override
    public String toString() {
        return getName();
    }
}
