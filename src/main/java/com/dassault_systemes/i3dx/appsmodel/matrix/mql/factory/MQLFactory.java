/*
 * Assembles MQL command text by appending words to a verb in call order; build wraps the text in
 * an MQLStatement. For example
 * list().person().pattern("a*").select(select().add("name").add("email")).build() gives list
 * person a* select name email.
 */
package com.dassault_systemes.i3dx.appsmodel.matrix.mql.factory;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds MQL statements.
 */
public class MQLFactory {

    public Builder list() {
        return new Builder("list");
    }

    public Select select() {
        return new Select();
    }

    public static class Builder {

        private final StringBuilder command;

        Builder(String verb) {
            command = new StringBuilder(verb);
        }

        public Builder person() {
            command.append(" person");
            return this;
        }

        public Builder pattern(String pattern) {
            command.append(' ').append(pattern);
            return this;
        }

        public Builder select(Select select) {
            // Expressions are joined by single spaces in the order added; an empty Select leaves
            // the word select followed by a space.
            command.append(" select ").append(String.join(" ", select.expressions));
            return this;
        }

        public MQLStatement build() {
            return new MQLStatement(command.toString());
        }
    }

    public static class Select {

        private final List<String> expressions = new ArrayList<>();

        public Select add(String expression) {
            expressions.add(expression);
            return this;
        }
    }
}
