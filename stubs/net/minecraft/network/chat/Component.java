// Stand-in for Minecraft's chat Component; toString shows it as a console does.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private Component(String text) { this.text = text; }
    public static Component literal(String text) { return new Component(text); }

    public Component append(Component part) {
        siblings.add(part);
        return this;
    }

    public Component setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder shown = new StringBuilder(text);
        if (style.clickEvent() != null) shown.append(" {").append(style.clickEvent().value()).append('}');
        siblings.forEach(shown::append);
        return shown.toString();
    }
}
