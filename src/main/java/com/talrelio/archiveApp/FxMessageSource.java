/*
 * Translates UI text through the injected Spring MessageSource, always in Polish, and rewrites
 * JavaFX controls whose text carries the i18n: prefix. A control text such as "i18n:menu.file" is
 * cut to the key "menu.file", looked up with getText and written back, while text without the
 * prefix is left as it is. i18NRecursive flattens a Pane's descendants and hands each one to
 * processNode, which works by control type and recurses into TitledPanes. Each failed lookup is
 * appended to the shared unresolvedMessages list, which only grows and keeps duplicates for the
 * bean's whole life.
 */
package com.talrelio.archiveApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * MessageSource+JavaFx helpers
 * to help text translations from application resources
 */
@Component
public class FxMessageSource {
    public static final String I18N_PREFIX = "i18n:";
    public static final String I18N_LINK_PREFIX = ":link:";

    /**
     * True only for non-null text that starts with the prefix, so null is treated as plain text
     * instead of failing.
     */
    boolean isI18N(String value) {
        if (value != null && value.startsWith(I18N_PREFIX)) return true;
        return false;
    }

    // to debug messages
    List<String> unresolvedMessages = new LinkedList<>();

    Logger logger = Logger.getLogger(FxMessageSource.class);

    @Autowired
    MessageSource messageSource;

    /**
     * Returns the text after the prefix, or null when the text is null, unprefixed, or the bare
     * "i18n:" with nothing after it; callers take null to mean the control is left alone.
     */
    String getI18NKey(String value) {
        if (isI18N(value)) {
            final String s = value.substring(I18N_PREFIX.length());
            if (s == null || s.isEmpty()) {
                return null;
            }
            return s;
        }
        return null;
    }

    /**
     * simple method to get text from message source
     * @param text
     * @return
     */
    public String getText(String text, Object... params) {
        try {
            // The locale is fixed to Polish whatever the system locale is, and params fill the
            // message's placeholders.
            return messageSource.getMessage(text, params, new Locale("pl"));
        } catch (Exception e) {
            logger.error(e.getMessage());
            // Any lookup failure, such as a missing key, is logged, the key is recorded, and the
            // whole accumulated list is dumped at trace level, so this work grows with every miss.
            unresolvedMessages.add(text);
            String msg = "unresolvedMessages:+\n";
            for (String m: unresolvedMessages) {
                msg += m + "\n";
            }
            logger.trace(msg);
        }
        // if not translated return the original message
        return text;
    }

    /**
     * Passes no placeholder arguments; for a missing key "x" with default "Save" this yields
     * "Save", where getText would yield "x".
     */
    public String getTextDefault(String text, String defaultText) {
        return getTextDefault(text, defaultText, null);
    }

    /**
     * Same lookup as getText, but a missing key yields defaultText instead of the key itself.
     */
    public String getTextDefault(String text, String defaultText, String... params) {
        try {
            return messageSource.getMessage(text, params, new Locale("pl"));
        } catch (Exception e) {
            logger.error(e.getMessage());
            unresolvedMessages.add(text);
            String msg = "unresolvedMessages:+\n";
            for (String m: unresolvedMessages) {
                msg += m + "\n";
            }
            logger.trace(msg);
        }
        // if not translated
        return defaultText;
    }

    /**
     * Because a miss returns the key itself, callers can spot an unresolved message by checking
     * whether the result still contains the key.
     */
    public String getText(String text) {
        return getText(text, null);
    }


    /**
     * to translate all fields in entire pane
     * @param pane
     */
    public void i18NRecursive(Pane pane) {
        // Panes are flattened away, so only leaf controls and non-Pane containers such as
        // TitledPane reach processNode.
        List<Node> nodes = getNodesOfType(pane, Node.class);
        if (nodes == null) {
            return;
        }
        processNodes(nodes);
    }

    public void i18NRecursiveTitledPane(TitledPane pane) {
        final String key = getI18NKey(pane.getText());
        if (key != null) {
            pane.setText(getText(key));
        }
        Node node = pane.getContent();
        if (node != null) {
            processNode(node);
        }
    }

    private void processNodes(List<Node> nodes) {
        nodes.forEach(node -> {
            processNode(node);
        });
    }

    private void processNode(Node node) {
        // The first matching type wins, and types not listed here, such as text fields, are
        // skipped.
        if (Label.class.isAssignableFrom(node.getClass())) {
            final String key = getI18NKey(((Label) node).getText());
            if (key != null) {
                ((Label) node).setText(getText(key));
            }
        } else if (Button.class.isAssignableFrom(node.getClass())) {
            final String key = getI18NKey(((Button)node).getText());
            if (key != null) {
                ((Button)node).setText(getText(key));
            }
        } else if (MenuBar.class.isAssignableFrom(node.getClass())) {
            MenuBar mb = (MenuBar) node;
            // Menu titles and their direct items are translated; the items of a submenu are not
            // visited, because only one level of getItems is walked.
            mb.getMenus().forEach( menu -> {
                final String key = getI18NKey(menu.getText());
                if (key != null) {
                    menu.setText(getText(key));
                }
                menu.getItems().forEach( menuItem -> {
                    final String key1 = getI18NKey(menuItem.getText());
                    if (key1 != null) {
                        menuItem.setText(getText(key1));
                    }
                });
            });
        } else if (CheckBox.class.isAssignableFrom(node.getClass())) {
            final String key = getI18NKey(((CheckBox) node).getText());
            if (key != null) {
                ((CheckBox) node).setText(getText(key));
            }
        } else if (Pane.class.isAssignableFrom(node.getClass())) {
            // Reached for a Pane that sits inside a TitledPane's content, since i18NRecursive
            // itself never passes Panes here.
            i18NRecursive((Pane) node);
        } else if (RadioButton.class.isAssignableFrom(node.getClass())) {
            final String key = getI18NKey(((RadioButton) node).getText());
            if (key != null) {
                ((RadioButton) node).setText(getText(key));
            }
        } else if (AnchorPane.class.isAssignableFrom(node.getClass())) {
            i18NRecursive((Pane) node);
        } else if (TitledPane.class.isAssignableFrom(node.getClass())) {
            // TitledPane is a Control, not a Pane, so it arrives here as a leaf; its title is
            // translated, then its content node.
            i18NRecursiveTitledPane((TitledPane) node);
        }
    }

    /**
     * Gets all subnodes of pane
     *
     * @param parent
     * @param type
     * @param <T>
     * @return
     */
    private <T> List<T> getNodesOfType(Pane parent, Class<T> type) {
        List<T> elements = new ArrayList<>();

        // Depth-first: each child Pane adds its own descendants but is never added itself; e.g. a
        // VBox holding a Label and an HBox with a Button yields [Label, Button].
        for (Node node : parent.getChildren()) {
            if (node instanceof Pane) {
                elements.addAll(getNodesOfType((Pane) node, type));
            } else if (type.isAssignableFrom(node.getClass())) {
                elements.add(type.cast(node));
            }
        }
        // The result is read-only; callers only iterate over it.
        return Collections.unmodifiableList(elements);
    }
}
