package org.zenroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LovestrapTest {

    @Test
    void chooseWorld() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Constructor<?> ctor = Class.forName("org.zenroro.Lovestrap$WorldSelector")
                .getDeclaredConstructor(CountDownLatch.class);
        ctor.setAccessible(true);
        JDialog[] selector = new JDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                selector[0] = (JDialog) ctor.newInstance(latch);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            selector[0].setVisible(true);
        });
        List<String> titles = new ArrayList<>();
        for (JLabel l : find(selector[0], JLabel.class)) if (l.getText() != null) titles.add(l.getText());
        assertEquals(Arrays.asList("World 1", "World 2", "World 3"), titles);

        SwingUtilities.invokeAndWait(() -> selectButton(selector[0], "World 2").doClick());

        assertEquals("WORLD2", String.valueOf(field("chosenWorld").get(null)));
        assertEquals(0, latch.getCount());
        assertFalse(selector[0].isDisplayable());
    }

    static JButton selectButton(Container root, String world) {
        for (JLabel l : find(root, JLabel.class)) {
            if (world.equals(l.getText())) return find(l.getParent(), JButton.class).get(0);
        }
        throw new AssertionError("no card " + world);
    }

    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    static Field field(String name) throws NoSuchFieldException {
        Field f = Lovestrap.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
