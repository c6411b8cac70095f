/*
 * Evaluates a token list while parsing it, with no intermediate tree. A recursive descent chain
 * runs parseAssignment, then parseAdditive, parseMultiplicative, parseUnary and parsePrimary; each
 * lower level binds tighter, and all of them advance one shared position cursor over tokens.
 * Values are boxed Java objects: arithmetic widens between Integer, Long, Float and Double, and
 * '+' concatenates when either side is a String. parsePrimary walks dotted identifier chains
 * through reflection, picking overloads by the score ExpressionEvaluator.convertArguments reports,
 * and parseLiteral turns literal token text into values.
 */
package app.expr;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;


/**
 * Recursive descent parser and evaluator for expressions.
 * Handles method calls, field access, operators, and more.
 */
public final class ExpressionEvaluator2 {
    /**
     * Token2 items read by index. Kind 1 is an identifier, 2 to 5 are literals, 6 operators, 7
     * brackets and separators, and 9 class introspection queries such as "*m".
     */
    public final ArrayList tokens;
    /**
     * Consulted only while no path has been built, that is for the first identifier of a chain; a
     * stored Class acts as a class reference. Nested evaluators built for field assignment targets
     * share this same map, and nothing here writes to it.
     */
    public final HashMap variables;
    /**
     * Index of the next unread token. Every parse method reads and advances this cursor, so they
     * must run in grammar order on one instance; parseArguments syncs a local copy with it around
     * each argument.
     */
    public int position = 0;
    /**
     * Set only when parseAssignment sees the 'name = expr' form, so the caller can store the
     * returned value under that name; it stays null for field assignments and plain expressions.
     */
    public String lastName = null;

    /**
     * Keeps both references as given; parsing starts at token 0.
     */
    public ExpressionEvaluator2(ArrayList tokens, HashMap variables) {
        this.tokens = tokens;
        this.variables = variables;
    }
    
    /**
     * Checks the whole token list for a top-level '=' before parsing anything. Without one it
     * simply returns parseAdditive from the current position. With one it evaluates the right
     * side, then either records a simple target name in lastName or writes the value into a field
     * found through reflection, returning the right-hand value in both cases.
     */
    public Object parseAssignment() throws ExpressionException {
        // Scan for an '=' token at top-level bracket depth. If not present,
        // behave like a normal additive expression.
        int i = 0;
        // Bracket nesting depth, so an '=' inside (...), [...] or {...} is not taken as the
        // assignment operator; unmatched closers clamp at zero instead of going negative.
        int depth = 0;
        // The scan always starts at index 0, not at position, and stops at the first qualifying
        // '=', leaving i at its index or at tokens.size() when none exists. In 'f(a=1)' depth is 1
        // at the '=', so it is skipped.
        while (i < tokens.size()) {
            Token2 t = (Token2) tokens.get(i);
            String op = t.text;
            // kind 7: brackets and separators, kind 6: operators
            if (t.kind == 7) {
                if ("(".equals(op) || "[".equals(op) || "{".equals(op)) ++depth;
                else if (")".equals(op) || "]".equals(op) || "}".equals(op)) depth = Math.max(0, depth - 1);
            } else if (depth == 0 && t.kind == 6 && "=".equals(op)) break;
            i++;
        }

        if (i == tokens.size()) {
            // no '=' found, treat as additive (no assignment)
            return parseAdditive();
        }

        // Found top-level '='. Left side must be either a single IDENT
        // (simple variable assignment) or a field chain like 'a.b.c'
        if (i == 0 || i >= tokens.size() - 1) throw new ExpressionException("Invalid assignment expression");

        // Null for a simple variable target; otherwise holds the class, the instance (null for a
        // static target), the field name and the source path of the field to write.
        BindingInfo bindingInfo;

        // Simple variable assignment? single IDENT before '='
        if (i == 1 && ((Token2) tokens.get(0)).kind == 1) {
            lastName = ((Token2) tokens.get(0)).text;
            bindingInfo = null; // no field path
        } else {
            // Handle field assignment: parse left side for object path and field
            // Detect pattern: ... IDENT '.' IDENT at end of left side
            if (i < 3) throw new ExpressionException("Invalid field assignment target");
            // At least three tokens must precede '=': an object part, a '.', and the field name.
            // For 'a.b.c = 5', i is 5, last is 'c' and prev is the '.' at index 3.
            Token2 last = (Token2) tokens.get(i - 1);
            Token2 prev = (Token2) tokens.get(i - 2);
            if (!(last.kind == 1 && (prev.kind == 7 && ".".equals(prev.text)))) {
                throw new ExpressionException("Invalid field assignment target");
            }

            // parse the object expression tokens (tokens[0..i-3]) as a new evaluator
            ArrayList objtoks = new ArrayList(tokens.subList(0, i - 2));
            // subList(0, i - 2) copies everything before the final '.', so for 'a.b.c = 5' the
            // object expression is 'a.b'.
            if (objtoks.isEmpty()) throw new ExpressionException("Invalid field assignment target");
            // The nested evaluator shares the variables map but keeps its own position and
            // lastName. Its tokens come from before the first top-level '=', so its
            // parseAssignment scan finds none and falls through to parseAdditive.
            ExpressionEvaluator2 objEval = new ExpressionEvaluator2(objtoks, this.variables);
            Object objVal = objEval.parseAssignment();
            if (objEval.lastName != null) throw new ExpressionException("Assignment target is not a field path");

            // track path for errors
            StringBuilder pathSb = new StringBuilder();
            // Joins the raw texts of every left-side token with no separator added; the dots are
            // tokens themselves, so 'a' '.' 'b' '.' 'c' gives 'a.b.c' for error messages.
            for (int j = 0; j < i; j++) pathSb.append(((Token2) tokens.get(j)).text);
            String path = pathSb.toString();

            String fname = last.text;
            if (objVal == null) throw new ExpressionException("Object[" + fname + "] is null, path: " + path);
            // A Class result means a static field on that class, with no instance. Any other
            // object supplies both its runtime class and itself as the instance.
            bindingInfo = objVal instanceof Class ? new BindingInfo((Class) objVal, null, fname, path) : new BindingInfo(objVal.getClass(), objVal, fname, path);
        }

        // consume '=' token
        position = i + 1;
        Object rhs = parseAdditive();

        if (bindingInfo != null) {
            // perform field assignment
            Class cls = bindingInfo.type;
            Field fld = null;
            Class search = cls;
            String fname = bindingInfo.name;
            // Walks declared fields from the target class up the superclass chain, so private and
            // inherited fields are found and the nearest declaration of the name wins; interfaces
            // are not searched.
            while (search != null) {
                try { fld = search.getDeclaredField(fname); break; } catch (NoSuchFieldException ignored) { search = search.getSuperclass(); }
            }
            String path = bindingInfo.path;
            if (fld == null) throw ExpressionException.fieldNotFound(path, cls, fname);
            // An instance field needs an object. When the left side named a class, a non-static
            // field is reported as not found rather than written.
            if (!Modifier.isStatic(fld.getModifiers()) && bindingInfo.value == null) throw ExpressionException.fieldNotFound(path, cls, fname);
            fld.setAccessible(true);
            // convertArguments gets the field type as a one-element parameter list and fills
            // holder[0] with the value to store; a result of -1 means the right-hand value cannot
            // be converted to that type.
            Object[] holder = new Object[1];
            int compatibility = ExpressionEvaluator.convertArguments(new Class[]{fld.getType()}, new Object[]{rhs}, holder);
            if (compatibility == -1) {
                String rhsType = rhs == null ? "null" : rhs.getClass().getName();
                final String msg = "Cannot assign value type[" + rhsType + "] to field[" + fld.getType().getName() + "] path:" + path;
                throw new ExpressionException(msg);
            }
            try {
                // The converted holder[0] is what gets stored, while the method returns the
                // unconverted rhs.
                fld.set(bindingInfo.value, holder[0]);
            } catch (IllegalAccessException ex) {
                throw ExpressionException.accessFailure(ex, path, cls, fname);
            }
            return rhs;
        } else {
            // simple variable assignment already recorded in lastName; do not store into variables map
            return rhs;
        }
    }

    /**
     * Parses an optional parenthesised, comma-separated argument list at position, evaluating each
     * argument with parseAdditive. If the current token is not '(', it returns an empty array and
     * leaves position untouched, so a method name or 'new' type without parentheses gets zero
     * arguments. On return, position is just past the ')'. For '(1, 2+3)' the result is [1, 5].
     */
    public Object[] parseArguments() throws ExpressionException {
        ArrayList argList = new ArrayList();
        // Local cursor. position is set from it before each nested parse and read back afterwards,
        // because parseAdditive works only on the shared field.
        int posLocal = position;

        // Check for opening parenthesis
        if (posLocal >= tokens.size() ||
                ((Token2) tokens.get(posLocal)).kind != 7 ||
                !((Token2) tokens.get(posLocal)).text.equals("(")) {
            return new Object[0]; // No arguments
        }

        posLocal++; // Skip opening parenthesis

        // Check for empty argument list
        if (posLocal < tokens.size() &&
                ((Token2) tokens.get(posLocal)).kind == 7 &&
                ((Token2) tokens.get(posLocal)).text.equals(")")) {
            posLocal++;
            position = posLocal;
            return new Object[0];
        }

        // Parse arguments
        while (posLocal < tokens.size()) {
            int startPos = posLocal;
            position = posLocal;
            // Arguments cannot hold a top-level assignment, since each one is parsed by
            // parseAdditive directly.
            argList.add(parseAdditive());
            posLocal = position;

            // Running out of tokens after an argument means the closing ')' is missing, as in
            // 'f(1, 2'.
            if (posLocal >= tokens.size()) {
                throw new ExpressionException(
                    "Unexpected end of input while parsing arguments");
            }

            Token2 t = (Token2) tokens.get(posLocal);
            if (t.kind == 7 && t.text.equals(",")) {
                posLocal++;
                if (posLocal == startPos) posLocal++;
            } else if (t.kind == 7 && t.text.equals(")")) {
                posLocal++;
                break;
            } else {
                // Any other token, such as an operator parseAdditive left unconsumed, ends the
                // list with an error.
                throw new ExpressionException("Expected ',' or ')' in argument list, found: " + t.text);
            }
        }

        // Update the position
        position = posLocal;
        return argList.toArray();
    }

    /**
     * Parses one or more multiplicative terms joined by '+' or '-', folding left, so '10 - 3 - 2'
     * is (10 - 3) - 2 = 5. A token that is not a '+' or '-' operator ends the loop and stays at
     * position for the caller.
     */
    public Object parseAdditive() throws ExpressionException {
        Object left = parseMultiplicative();
        while (this.position < tokens.size()) {
            Token2 t = (Token2) tokens.get(this.position);
            if (t.kind != 6) break;
            String op = t.text;
            if (op.equals("+") || op.equals("-")) {
                this.position++;
                Object right = parseMultiplicative();
                if (op.equals("+")) {
                    // String concatenation wins whenever either side is a String, and
                    // String.valueOf turns a null side into "null". Because folding runs left to
                    // right, "a" + 1 + 2 yields "a12" while 1 + 2 + "a" yields "3a".
                    if (left instanceof String || right instanceof String) {
                        left = String.valueOf(left) + String.valueOf(right);
                    } else if (left instanceof Number && right instanceof Number) {
                        // Handle numeric addition
                        if (left instanceof Integer && right instanceof Integer) {
                            // Integer plus Integer stays an int and wraps on overflow as Java int
                            // arithmetic does, so 2147483647 + 1 gives -2147483648.
                            left = ((Integer) left) + ((Integer) right);
                        } else if ((left instanceof Long || left instanceof Integer) && (right instanceof Long || right instanceof Integer)) {
                            // Integer with Long widens to long. Float with any non-Double number
                            // gives float. Every other numeric pair, including Short or Byte
                            // operands, falls through to double, so a Byte plus an Integer becomes
                            // a Double.
                            left = ((Number) left).longValue() + ((Number) right).longValue();
                        } else if ((left instanceof Float || right instanceof Float) && !(left instanceof Double || right instanceof Double)) {
                            left = ((Number) left).floatValue() + ((Number) right).floatValue();
                        } else {
                            left = ((Number) left).doubleValue() + ((Number) right).doubleValue();
                        }
                    } else {
                        // Operands that are neither Strings nor Numbers, such as Boolean or
                        // Character, or a null beside a number, are rejected with both runtime
                        // type names.
                        String leftType = left != null ? left.getClass().getName() : "null";
                        String rightType = right != null ? right.getClass().getName() : "null";
                        final String msg = "Cannot apply '+' operator to " + leftType + " and " + rightType;
                        throw new ExpressionException(msg);
                    }
                } else if (op.equals("-")) {
                    // Subtraction has no String case and uses the same widening ladder as
                    // addition.
                    if (left instanceof Number && right instanceof Number) {
                        // Handle numeric subtraction
                        if (left instanceof Integer && right instanceof Integer) {
                            left = ((Integer) left) - ((Integer) right);
                        } else if ((left instanceof Long || left instanceof Integer) && (right instanceof Long || right instanceof Integer)) {
                            left = ((Number) left).longValue() - ((Number) right).longValue();
                        } else if ((left instanceof Float || right instanceof Float) && !(left instanceof Double || right instanceof Double)) {
                            left = ((Number) left).floatValue() - ((Number) right).floatValue();
                        } else {
                            left = ((Number) left).doubleValue() - ((Number) right).doubleValue();
                        }
                    } else {
                        String leftType = left != null ? left.getClass().getName() : "null";
                        String rightType = right != null ? right.getClass().getName() : "null";
                        final String msg = "Cannot apply '-' operator to " + leftType + " and " + rightType;
                        throw new ExpressionException(msg);
                    }
                }
            } else {
                break;
            }
        }
        return left;
    }

    /**
     * Parses unary operands joined by '*' or '/', binding tighter than the additive level, so '2 +
     * 3 * 4' is 2 + 12 = 14. It uses the same Integer, Long, Float, Double widening as addition,
     * and other operator tokens, including '+' and '-', stop the loop without being consumed.
     */
    public Object parseMultiplicative() throws ExpressionException {
        Object left = parseUnary();
        while (this.position < tokens.size()) {
            Token2 t = (Token2) tokens.get(this.position);
            if (t.kind != 6) break;
            String op = t.text;
            if (op.equals("*") || op.equals("/")) {
                this.position++;
                Object right = parseUnary();
                if (op.equals("*")) {
                    // Only Number operands are accepted; there is no String repetition, so "a" * 2
                    // is an error.
                    if (left instanceof Number && right instanceof Number) {
                        // Handle numeric multiplication
                        if (left instanceof Integer && right instanceof Integer) {
                            left = ((Integer) left) * ((Integer) right);
                        } else if ((left instanceof Long || left instanceof Integer) && (right instanceof Long || right instanceof Integer)) {
                            left = ((Number) left).longValue() * ((Number) right).longValue();
                        } else if ((left instanceof Float || right instanceof Float) && !(left instanceof Double || right instanceof Double)) {
                            left = ((Number) left).floatValue() * ((Number) right).floatValue();
                        } else {
                            left = ((Number) left).doubleValue() * ((Number) right).doubleValue();
                        }
                    } else {
                        String leftType = left != null ? left.getClass().getName() : "null";
                        String rightType = right != null ? right.getClass().getName() : "null";
                        final String msg = "Cannot apply '*' operator to " + leftType + " and " + rightType;
                        throw new ExpressionException(msg);
                    }
                } else if (op.equals("/")) {
                    if (left instanceof Number && right instanceof Number) {
                        // Handle numeric division
                        if (((Number) right).doubleValue() == 0) {
                            throw new ExpressionException("Division by zero");
                        }
                        if (left instanceof Integer && right instanceof Integer) {
                            // Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2
                            // gives -3, while 7 / 2.0 takes the double branch and gives 3.5.
                            left = ((Integer) left) / ((Integer) right);
                        } else if ((left instanceof Long || left instanceof Integer) && (right instanceof Long || right instanceof Integer)) {
                            left = ((Number) left).longValue() / ((Number) right).longValue();
                        } else if ((left instanceof Float || right instanceof Float) && !(left instanceof Double || right instanceof Double)) {
                            left = ((Number) left).floatValue() / ((Number) right).floatValue();
                        } else {
                            left = ((Number) left).doubleValue() / ((Number) right).doubleValue();
                        }
                    } else {
                        String leftType = left != null ? left.getClass().getName() : "null";
                        String rightType = right != null ? right.getClass().getName() : "null";
                        final String msg = "Cannot apply '/' operator to " + leftType + " and " + rightType;
                        throw new ExpressionException(msg);
                    }
                }
            } else {
                break;
            }
        }
        return left;
    }

    /**
     * Parses the tightest-binding forms: a literal, a parenthesised additive expression, or a
     * dotted identifier chain evaluated segment by segment through reflection. The chain loop
     * tracks the current value and the class used for the next lookup, and a chain ending on a
     * class rather than a value returns the Class object itself. For a token such as ')' or an
     * operator, nothing is consumed and null is returned.
     */
    public Object parsePrimary() throws ExpressionException {
        if (this.position >= tokens.size()) {
            throw new ExpressionException("Unexpected end of expression");
        }

        Token2 next = (Token2) tokens.get(this.position);

        // Literal tokens (kinds 2 to 5)
        if (next.kind == 2 || next.kind == 3 || next.kind == 4 || next.kind == 5) {
            String tv = next.text;
            // The token is consumed before parsing so a successful literal leaves position past
            // it. On EmptyResultException the step is undone; an IllegalArgumentException from a
            // bad character literal is not caught and leaves this method.
            this.position++;
            try {
                return parseLiteral(tv);
            } catch (EmptyResultException e) {
                // not a valid literal, fall through to identifier handling
                this.position--;
            }
        }

        // Parenthesized expression
        if (next.kind == 7 && next.text.equals("(")) {
            this.position++; // skip '('
            // For '(1 + 2) * 3' this returns 3 to parseMultiplicative, which then multiplies by 3
            // to give 9.
            Object result = parseAdditive();

            if (this.position >= tokens.size() ||
                ((Token2) tokens.get(this.position)).kind != 7 ||
                !((Token2) tokens.get(this.position)).text.equals(")")) {
                throw new ExpressionException("Expected ')' after expression");
            }

            this.position++; // skip ')'
            return result;
        }

        // Identifier chain: variables, classes, fields, method calls and constructors
        StringBuilder pathBuilder = new StringBuilder();
        // lastValue is the current object (null for a class reference or a null result) and cls is
        // the class for the next field or method lookup. isNull, nullPath and lastIdent remember
        // which segment produced null, for the error raised if the chain goes past it.
        Object lastValue = null;
        String lastIdent = null;
        String nullPath = null;
        Class cls = null;
        boolean isNull = false;
        // endOfChain is true right after a segment, when a '.' may follow. assigned records that
        // some segment resolved, and pendingError keeps a failed class lookup that is thrown only
        // if nothing later resolves.
        boolean endOfChain = false;
        boolean assigned = false;
        ExpressionException pendingError = null;

        // Each pass handles one token of the chain: a query, an identifier segment, or a '.'
        // separator. Any other token breaks out.
        while (this.position < tokens.size()) {
            Token2 t = (Token2) tokens.get(this.position);

            // Class introspection queries (kind 9)
            if (t.kind == 9) {
                // A query needs a class. One exists after a class name, a non-null value or a
                // constructor call, but not at the start of a chain or after a null result.
                if (cls == null) {
                    String path = pathBuilder.toString();
                    throw new ExpressionException("No class reference available for " + path);
                }

                StringBuilder sb;
                // Each query returns its listing at once, ending the whole chain. *m, *i and *f
                // list the declared methods, inner classes and fields of cls and of each
                // superclass; *c lists only cls's own constructors.
                switch (t.text) {
                    case "*m" -> {
                        sb = new StringBuilder();
                        while (cls != null) {
                            sb.append("Methods in class[");
                            sb.append(cls);
                            sb.append("]\n");
                            for (Method m : cls.getDeclaredMethods()) {
                                sb.append("  ");
                                sb.append(m);
                                sb.append("\n");
                            }
                            cls = cls.getSuperclass();
                            sb.append("\n");
                        }
                        return sb.toString();
                    }
                    case "*i" -> {
                        sb = new StringBuilder();
                        while (cls != null) {
                            sb.append("Inner classes in class[");
                            sb.append(cls);
                            sb.append("]\n");
                            for (Class innerClass : cls.getDeclaredClasses()) {
                                sb.append("  ");
                                sb.append(innerClass);
                                sb.append("\n");
                            }
                            cls = cls.getSuperclass();
                            sb.append("\n");
                        }
                        return sb.toString();
                    }
                    case "*f" -> {
                        sb = new StringBuilder();
                        while (cls != null) {
                            sb.append("Fields in class[");
                            sb.append(cls);
                            sb.append("]\n");
                            for (Field field : cls.getDeclaredFields()) {
                                sb.append("  ");
                                sb.append(field);
                                sb.append("\n");
                            }
                            cls = cls.getSuperclass();
                            sb.append("\n");
                        }
                        return sb.toString();
                    }
                    case "*c" -> {
                        sb = new StringBuilder();
                        sb.append("Constructors in class[");
                        sb.append(cls);
                        sb.append("]\n");
                        for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
                            sb.append("  ");
                            sb.append(ctor);
                            sb.append("\n");
                        }
                        sb.append("\n");
                        return sb.toString();
                    }
                    default -> throw new ExpressionException("Unknown query: " + t.text);
                }
            }

            if (t.kind == 1) {

                // An identifier cannot follow a null value
                if (isNull) {
                    // With variable x bound to null, 'x.y' reports "Object[x] is null, path: x.y".
                    // After a null field or method result, nullPath already holds the chain up to
                    // that segment, and the next name is appended to it.
                    if (nullPath == null) nullPath = pathBuilder.toString();
                    String path = nullPath.isEmpty() ? t.text : nullPath + "." + t.text;

                    lastIdent = lastIdent == null ? "null" : lastIdent;
                    throw new ExpressionException("Object[" + lastIdent + "] is null, path: " + path);
                }

                // Special handling for 'new' keyword
                if ("new".equals(t.text) && this.position + 1 < tokens.size()) {
                    this.position++;

                    // Parse type name
                    StringBuilder typeSb = new StringBuilder();
                    // After an object, as in 'outer.new Inner()', the name is prefixed with the
                    // object's runtime class and '$' to reach a nested class such as
                    // pkg.Outer$Inner. After a class reference lastValue is null, so no prefix is
                    // added.
                    if (lastValue != null) {
                        Class<?> outerClass = lastValue.getClass();
                        typeSb.append(outerClass.getName());
                        typeSb.append("$");
                    }

                    while (this.position < tokens.size()) {
                        Token2 typeToken = (Token2) tokens.get(this.position);
                        if (typeToken.kind != 1) break;

                        typeSb.append(typeToken.text);
                        this.position++;

                        if (this.position < tokens.size() &&
                            ((Token2) tokens.get(this.position)).kind == 7 &&
                            ((Token2) tokens.get(this.position)).text.equals(".")) {
                            typeSb.append(".");
                            this.position++;
                        } else {
                            break;
                        }
                    }

                    try {
                        cls = Class.forName(typeSb.toString());
                    } catch (ClassNotFoundException ex) {
                        String path = typeSb.toString();
                        throw new ExpressionException("No class found for path: " + path);
                    }

                    // Without a following '(', the constructor is sought with no arguments other
                    // than the outer instance, if any.
                    Object[] args = this.parseArguments();
                    // If this is an inner-class constructor and we have an outer instance in lastValue,
                    // pass the outer instance as the first constructor argument
                    if (lastValue != null) {
                        Object[] newArgs = new Object[args.length + 1];
                        newArgs[0] = lastValue;
                        System.arraycopy(args, 0, newArgs, 1, args.length);
                        args = newArgs;
                    }
                    String path = typeSb.toString();

                    // Find constructor with compatible arguments
                    Constructor<?> bestCtor = null;
                    Object[] bestArgs = args;
                    // Starting the best score at args.length + 1 means only candidates scoring at
                    // most args.length can be chosen. The lowest score wins, a score of 0 stops
                    // the search at once, and on a tie the earlier candidate in reflection order
                    // is kept.
                    int bestScore = args.length + 1;

                    for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
                        Class<?>[] paramTypes = ctor.getParameterTypes();

                        if (paramTypes.length != args.length) continue;

                        Object[] convertedArgs = new Object[args.length];
                        int compatibility = ExpressionEvaluator.convertArguments(paramTypes, args, convertedArgs);

                        if (compatibility == -1) continue;

                        if (compatibility == 0) {
                            // Exact match, use right away
                            bestCtor = ctor;
                            bestArgs = args;
                            break;
                        }

                        if (compatibility < bestScore) {
                            bestScore = compatibility;
                            bestCtor = ctor;
                            bestArgs = convertedArgs;
                        }
                    }

                    if (bestCtor == null) {
                        throw new ExpressionException("No constructor found in class[" + cls.getName() + "], path:" + path);
                    }

                    // setAccessible lets private and package-private constructors be called too.
                    bestCtor.setAccessible(true);
                    try {
                        lastValue = bestCtor.newInstance(bestArgs);
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        throw ExpressionException.accessFailure(e, path, cls, "");
                    }
                    // Clears null tracking and any pending class error so the new object can
                    // continue a chain, as in 'new java.util.ArrayList().size()'.
                    cls = lastValue.getClass();
                    isNull = false;
                    nullPath = null;
                    lastIdent = null;
                    pendingError = null;
                    endOfChain = true;
                    assigned = true;
                    continue;
                }

                // Variable lookup
                if (pathBuilder.length() == 0 && variables.containsKey(t.text)) {
                    lastValue = variables.get(t.text);
                    if (lastValue instanceof Class) {
                        cls = (Class) lastValue;
                        isNull = false;
                        nullPath = null;
                        lastValue = null;
                        lastIdent = null;
                    } else if (lastValue == null) {
                        nullPath = t.text;
                        lastIdent = nullPath;
                        isNull = true;
                        cls = null;
                    } else {
                        cls = lastValue.getClass();
                        isNull = false;
                        nullPath = null;
                        lastIdent = null;
                    }
                    pathBuilder.append(t.text);
                    this.position++;
                    endOfChain = true;
                    assigned = true;
                    pendingError = null;
                    continue;
                }

                // Build path for class lookup
                if (pathBuilder.length() > 0) pathBuilder.append(".");
                pathBuilder.append(t.text);

                String path = pathBuilder.toString();

                // No class yet? Try to resolve the path as a class name
                if (cls == null) {
                    try {
                        cls = Class.forName(path);
                    } catch (ClassNotFoundException e) {
                        // Possibly a package prefix: remember the error and keep collecting segments
                        pendingError = new ExpressionException("No class found for path: " + path);
                        this.position++;
                        endOfChain = true;
                        continue;
                    }
                    lastValue = null;
                    lastIdent = null;
                    isNull = false;
                    nullPath = null;
                    this.position++;
                } else {
                    // Check for method call
                    if (this.position + 1 < tokens.size() &&
                        ((Token2) tokens.get(this.position + 1)).kind == 7 &&
                        ((Token2) tokens.get(this.position + 1)).text.equals("(")) {

                        this.position++;
                        Object[] args = this.parseArguments();

                        Method bestMethod = null;
                        Object[] bestArgs = args;
                        int bestScore = args.length + 1;

                        // Find method with compatible arguments
                        Class<?> searchCls = cls;
                        // Declared methods of cls are searched first, then each superclass in
                        // turn, stopping at the first class with any compatible overload;
                        // interfaces are not searched. cls is the runtime class of the current
                        // value, so a String value searches java.lang.String.
                        while (searchCls != null && bestMethod == null) {
                            for (Method m : searchCls.getDeclaredMethods()) {
                                if (!m.getName().equals(t.text)) continue;

                                Class<?>[] paramTypes = m.getParameterTypes();
                                if (paramTypes.length != args.length) continue;

                                Object[] convertedArgs = new Object[args.length];
                                int compatibility = ExpressionEvaluator.convertArguments(paramTypes, args, convertedArgs);

                                if (compatibility == -1) continue;

                                if (compatibility == 0) {
                                    bestMethod = m;
                                    bestArgs = args;
                                    break;
                                }

                                if (compatibility < bestScore) {
                                    bestScore = compatibility;
                                    bestMethod = m;
                                    bestArgs = convertedArgs;
                                }
                            }

                            if (bestMethod == null) {
                                searchCls = searchCls.getSuperclass();
                            }
                        }

                        if (bestMethod == null) {
                        	final String msg = "No method[" + t.text + "] found in class[" + cls.getName() + "], path:" + path;
                        	throw new ExpressionException(msg);
                        }

                        // A static method is invoked with a null target even when reached through
                        // an instance. An instance method needs a value, so calling one on a bare
                        // class, as in 'java.lang.String.length()', fails.
                        Object target = Modifier.isStatic(bestMethod.getModifiers()) ? null : lastValue;
                        if (target == null && !Modifier.isStatic(bestMethod.getModifiers())) {
                        	final String msg = "Non-static method '" + t.text + "' cannot be called without an instance";
                        	throw new ExpressionException(msg);
                        }

                        bestMethod.setAccessible(true);
                        try {
                            lastValue = bestMethod.invoke(target, bestArgs);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw ExpressionException.accessFailure(e, path, cls, t.text);
                        }

                        // A non-null result continues the chain from its runtime class. A null
                        // result records the path so that any further segment reports which call
                        // returned null.
                        if (lastValue != null) {
                            cls = lastValue.getClass();
                            isNull = false;
                            nullPath = null;
                            lastIdent = null;
                        } else {
                            lastIdent = t.text;
                            nullPath = path;
                            isNull = true;
                            cls = null;
                        }
                    } else {
                        // Look for a field
                        try {
                            // Field lookup walks the superclass chain like method lookup. A
                            // missing field, or an instance field reached from a bare class, is
                            // caught below and retried as an inner class name.
                            Field f = null;
                            Class<?> searchCls = cls;

                            while (searchCls != null && f == null) {
                                try {
                                    f = searchCls.getDeclaredField(t.text);
                                } catch (NoSuchFieldException e) {
                                    searchCls = searchCls.getSuperclass();
                                }
                            }

                            if (f == null) throw ExpressionException.fieldNotFound(path, cls, t.text);

                            Object target = Modifier.isStatic(f.getModifiers()) ? null : lastValue;
                            if (target == null && !Modifier.isStatic(f.getModifiers())) {
                                throw ExpressionException.fieldNotFound(path, cls, t.text);
                            }

                            f.setAccessible(true);
                            try {
                                lastValue = f.get(target);
                            } catch (IllegalAccessException e) {
                                throw ExpressionException.accessFailure(e, path, cls, t.text);
                            }

                            if (lastValue != null) {
                                cls = lastValue.getClass();
                                lastIdent = null;
                                nullPath = null;
                                isNull = false;
                            } else {
                                lastIdent = t.text;
                                nullPath = path;
                                isNull = true;
                                cls = null;
                            }

                            this.position++;
                        } catch (ExpressionException fieldErr) {
                            // Try for inner class
                            try {
                                // Resolves references like 'java.util.Map.Entry': with cls
                                // java.util.Map, 'Entry' loads java.util.Map$Entry as a class
                                // reference with no instance. The field error is discarded, and
                                // only the inner-class failure is reported.
                                cls = Class.forName(cls.getName() + "$" + t.text);
                                this.position++;
                                isNull = false;
                                nullPath = null;
                                lastValue = null;
                            } catch (ClassNotFoundException ex) {
                                throw new ExpressionException("No inner class["
                                        + t.text + "] found in class[" + cls.getName()
                                        + "], path:" + path);
                            }
                            lastIdent = null;
                        }
                    }
                }
                endOfChain = true;
                assigned = true;
                pendingError = null;
                continue;
            }

            // Handle dot operator
            if (endOfChain) {
                // A '.' is accepted only right after a segment. Any other token there, such as an
                // operator or ')', ends the chain unconsumed. Once a path exists, a non-identifier
                // right after a '.' is an error.
                if (t.kind == 7 && t.text.equals(".")) {
                    this.position++;
                    endOfChain = false;
                    continue;
                }
            } else if (!pathBuilder.toString().isEmpty()) {
                throw new ExpressionException("Expected identifier, found: " + t.text);
            }
            break;
        } // while loop

        // A chain ending on a class reference yields the Class object, so 'java.lang.Math'
        // evaluates to that class; parseAssignment relies on this to write static fields.
        if (lastValue == null) {
            if (cls != null) {
                lastValue = cls;
            } else if (!assigned && pendingError != null) {
                throw pendingError;
            }
        }

        return lastValue;
    }

    /**
     * Applies a single leading '+' or '-' to a primary operand, so '-2 * 3' is (-2) * 3. '+'
     * returns any operand unchanged, even a String or null. '-' accepts only Integer, Long, Float
     * and Double and keeps the boxed type, with -Integer.MIN_VALUE wrapping to itself as in Java.
     * A second sign, as in '--1', is not accepted, because parsePrimary does not take operators.
     */
    public Object parseUnary() throws ExpressionException {
        // Check for unary plus or minus
        if (this.position < tokens.size() &&
            ((Token2) tokens.get(this.position)).kind == 6) {

            String op = ((Token2) tokens.get(this.position)). text;
            if (op.equals("+") || op.equals("-")) {
                this.position++; // Skip the operator token

                // Parse the operand
                Object operand = parsePrimary();

                // Apply the operator
                if (op.equals("+")) {
                    return operand; // Unary plus doesn't change the value
                } else if (op.equals("-")) {
                    // Negate based on the type
                    if (operand instanceof Integer) {
                        return -((Integer) operand);
                    } else if (operand instanceof Long) {
                        return -((Long) operand);
                    } else if (operand instanceof Float) {
                        return -((Float) operand);
                    } else if (operand instanceof Double) {
                        return -((Double) operand);
                    }

                    String type = operand != null ? operand.getClass().getName() : "null";
                    final String msg = "Cannot apply unary '-' operator to " + type;
                    throw new ExpressionException(msg);
                }
            }
        }
        // No unary operator, just parse the primary
        return parsePrimary();
    }
    
    
 // Helper method to parse literal string tokens
    public static Object parseLiteral(String text) throws EmptyResultException {
        // Converts literal token text to a value: the exact words null, true and false,
        // double-quoted strings, single-quoted characters, hex integers and decimal numbers.
        // Numbers take the smallest fitting type: '42' gives Integer, '3000000000' gives Long,
        // '2.5' and '1e3' give Double, and L, F or D suffixes force Long, Float or Double. Text
        // matching none of these raises EmptyResultException; a malformed character literal raises
        // IllegalArgumentException instead.
        return switch (text) {
            case "null" -> null;
            case "true" -> Boolean.TRUE;
            case "false" -> Boolean.FALSE;
            default -> {
                // String literal with a fully-bounded double quote
                if (text.startsWith("\"") && text.endsWith("\"")) {
                    // Quotes are stripped, then escapes are decoded in one pass, where esc marks
                    // that the previous character was a backslash. Backslash-n, backslash-t and
                    // the other listed escapes map to control or quote characters, and any
                    // unlisted escaped character is kept as itself with the backslash dropped.
                    String content = text.substring(1, text.length() - 1);
                    
                    StringBuilder sb = new StringBuilder(content.length());
                    boolean esc = false;
                    for (int i = 0; i < content.length(); i++) {
                        char c = content.charAt(i);
                        if (esc) {
                            switch (c) {
                                case 'n' -> sb.append('\n');
                                case 't' -> sb.append('\t');
                                case 'r' -> sb.append('\r');
                                case '\\' -> sb.append('\\');
                                case '"' -> sb.append('"');
                                case '\'' -> sb.append('\'');
                                case 'b' -> sb.append('\b');
                                case 'f' -> sb.append('\f');
                                case 'u' -> {
                                    // A backslash-u escape needs four more characters, read as one
                                    // hexadecimal char value. If they are not hex, they are copied
                                    // after a plain 'u'. With fewer than four left, only 'u' is
                                    // written and the remaining characters are read as ordinary
                                    // text.
                                    if (i + 4 < content.length()) {
                                        String hex = content.substring(i + 1, i + 5);
                                        try {
                                            int cp = Integer.parseInt(hex, 16);
                                            sb.append((char) cp);
                                            i += 4;
                                        } catch (NumberFormatException ignored) {
                                            sb.append('u').append(hex);
                                            i += 4;
                                        }
                                    } else {
                                        sb.append('u');
                                    }
                                }
                                default -> sb.append(c);
                            }
                            esc = false;
                        } else {
                            if (c == '\\') {
                                esc = true;
                            } else {
                                sb.append(c);
                            }
                        }
                    }
                    
                    if (esc) {
                        sb.append('\\'); // trailing backslash
                    }
                    yield sb.toString();
                }
                
                // Character literal with fully-bounded single quotes
                if (text.startsWith("'") && text.endsWith("'")) {
                    // Character literals yield a Character: either one plain character, or a
                    // backslash escape where only the character after the backslash is read,
                    // except backslash-u, which reads the next four as hex. Extra characters after
                    // a one-character escape are ignored, while two unescaped characters are
                    // rejected.
                    String content = text.substring(1, text.length() - 1);

                    if (content.length() == 0) {
                        throw new IllegalArgumentException("Empty character literal: " + text);
                    }

                    // Escaped character
                    if (content.startsWith("\\")) {
                        if (content.length() == 1) {
                            // Invalid escape sequence: single backslash
                            yield content.charAt(0);
                        }

                        char esc = content.charAt(1);
                        yield switch (esc) {
                        case 'n': yield '\n';
                            case 't': yield '\t';
                            case 'r': yield '\r';
                            case '\\': yield '\\';
                            case '"': yield '"';
                            case '\'': yield '\'';
                            case 'b': yield '\b';
                            case 'f': yield '\f';
                            case 'u': {
                                if (content.length() >= 6) {
                                    String hex = content.substring(2, 6);
                                    try {
                                        int cp = Integer.parseInt(hex, 16);
                                        yield (char) cp;
                                    } catch (NumberFormatException e) {
                                        yield esc;
                                    }
                                }
                                yield esc;
                            }
                            default: yield esc;
                        };
                    }

                    // Normal single character
                    if (content.length() == 1) {
                        yield content.charAt(0);
                    }

                    // Invalid: more than one char not escaped
                    throw new IllegalArgumentException("Invalid character literal: " + text);
                }
                
                // Numbers
                if (text.startsWith("0x") || text.startsWith("0X")) {
                    // A 0x prefix parses the rest as a base-16 long. Up to eight digits whose
                    // value fits in an int give an Integer, so 0xFF gives 255 but 0xFFFFFFFF gives
                    // the Long 4294967295. A failed hex parse falls through to the decimal
                    // attempts below.
                    try {
                        String hex = text.substring(2);
                        if (hex.isEmpty()) throw new NumberFormatException("Empty hex literal");
                        // Minimize by returning smallest signed integer type
                        long hexValue = Long.parseLong(hex, 16);
                        if (hex.length() <= 8 && hexValue <= Integer.MAX_VALUE) yield (int) hexValue;
                        yield hexValue;
                    } catch (NumberFormatException ignored) {}
                }
                
                try {
                    // Suffix letters are checked before the decimal-point test, so '1.5f' is a
                    // Float and '10L' a Long. Any NumberFormatException in this block becomes
                    // EmptyResultException.
                    if (text.endsWith("L") || text.endsWith("l")) {
                        yield Long.parseLong(text.substring(0, text.length() - 1));
                    } else if (text.endsWith("F") || text.endsWith("f")) {
                        yield Float.parseFloat(text.substring(0, text.length() - 1));
                    } else if (text.endsWith("D") || text.endsWith("d")) {
                        yield Double.parseDouble(text.substring(0, text.length() - 1));
                    } else if (text.contains(".") || text.toLowerCase().contains("e")) {
                        // Scientific notation or contains decimal point
                        yield Double.parseDouble(text);
                    } else {
                        // Minimize by returning smallest signed integer type
                        try {
                            // Unsuffixed integers become an Integer when in int range and a Long
                            // otherwise; values beyond long range, such as a 20-digit number,
                            // become a Double.
                            long l = Long.parseLong(text);
                            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                                yield (int) l;
                            } else {
                                yield l;
                            }
                        } catch (NumberFormatException ex) {
                            // Value exceeds long range - try as double
                            yield Double.parseDouble(text);
                        }
                    }
                } catch (NumberFormatException e) {
                    throw new EmptyResultException();
                }
            }
        };
    }
}
