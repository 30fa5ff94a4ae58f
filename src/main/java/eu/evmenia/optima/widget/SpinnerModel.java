package eu.evmenia.optima.widget;

/**
 * One choice of the widget icon spinner: the name shown and the name of the drawable resource.
 */
public class SpinnerModel {

    private final String name;
    private final String iconResourceName;

    public SpinnerModel(String name, String iconResourceName) {
        this.name = name;
        this.iconResourceName = iconResourceName;
    }

    public String getName() {
        return name;
    }

    public String getIconResourceName() {
        return iconResourceName;
    }
}
