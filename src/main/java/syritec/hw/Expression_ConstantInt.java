/*
 * Represents an integer literal of any bit length, where each bit can be 0, 1, x (don't care) or z
 * (high impedance), stored as two parallel word arrays. Constructors fill the arrays either from
 * an int or from a Bit array through loadFromString, which reads the most significant bit first.
 * BitIterator reads the arrays back one bit at a time, and substring, copy, iterator and toString
 * all go through it. A declared width, when present, bounds iteration; otherwise computeWidth
 * derives the width from the highest set bit. The node is always constant and never resolves to a
 * target.
 */
package syritec.hw;

import java.util.Iterator;

import syritec.util.Helpers;
import syritec.util.Pair;

public class Expression_ConstantInt extends AbstractExpression implements Iterable<Expression_ConstantInt.Bit> {

    /**
     * Makes an unsized constant with no base, held in a single word with no x or z bits. The node
     * gets a generated name made from the hash code and a random hex suffix.
     */
    public Expression_ConstantInt(int _value) {
        super(null, (Expression.Branch) null, null, true);
        getExpressionNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        value = new int[]{_value};
        mask = new int[1];
        base = null;
        width = null;
    }

    public Expression_ConstantInt(int _value, int _base, int _width) {
        super(null, (Expression.Branch) null, null, true);
        getExpressionNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        // Allocates one word per 32 bits of width. Only word 0 receives the int, so the upper
        // words stay zero and a negative value is not sign-extended past bit 31: -1 with width 64
        // gives the words {0xFFFFFFFF, 0}.
        int size = Helpers.ceiling(_width, 32);
        value = new int[size];
        mask = new int[size];
        for (int i = 0; i < size; i++) {
            value[i] = 0;
            mask[i] = 0;
        }
        value[0] = _value;
        base = _base;
        width = _width;
    }

    /**
     * Packs a most-significant-first bit array into value/mask words, with word size-1 the most
     * significant. count starts at the number of unused high bits in that top word, so the top
     * word takes only the leftover bits before filling moves down a word.
     */
    private Pair<int[], int[]> loadFromString(Bit[] bitString) {
        int size = Helpers.ceiling(bitString.length, 32);
        int[] value = new int[size];
        int[] mask = new int[size];
        int index = size - 1;
        // Example: 40 bits gives size 2 and count 24, so the first 8 bits fill word 1, count
        // reaches 32, and the remaining 32 bits fill word 0. For 32 bits the modulo makes count 0,
        // so the whole string lands in word 0.
        int count = 32 - bitString.length % 32;
        count %= 32;

        for (Bit bit : bitString) {

            // Each word is shifted before its bit 0 is set, so earlier bits move toward the top
            // and the last bit read ends up at bit 0 of word 0.
            value[index] <<= 1;
            mask[index] <<= 1;

            switch (bit) {
            default:
            case Zero:
                break;
            case One:
                value[index] |= 1;
                break;
            // Mask 0 means a plain bit, with value 0 or 1. Mask 1 with value 1 is x, and mask 1
            // with value 0 is z, matching the decoding in BitIterator.next.
            case DontCare:
                mask[index] |= 1;
                value[index] |= 1;
                break;
            case HighZ:
                mask[index] |= 1;
                break;
            }

            if (++count == 32) {
                index--;
                count = 0;
            }
        }
        return new Pair<int[], int[]>(value, mask);
    }

    /**
     * Builds the constant from a bit string. When hasWidth is false the width stays null, and
     * later operations use computeWidth, which drops leading zeros. The dynamic node is named
     * first and the expression node is given the same name.
     */
    public Expression_ConstantInt(Bit[] bitString, Integer _base, boolean hasWidth) {
        super(null, (Dynamic.Branch) null, null, true);
        getDynamicNode().setName("UNNAMED_" + hashCode() + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        getExpressionNode().setName(getDynamicNode().getName());

        Pair<int[], int[]> pair = loadFromString(bitString);
        value = pair.a;
        mask = pair.b;
        base = _base;
        width = hasWidth ? bitString.length : null;
    }

    /**
     * When no name is given, the generated name mixes the parent's current size into the hash
     * code. The parent is attached only after super, which receives a null parent.
     */
    public Expression_ConstantInt(String _name, Expression.Branch _parent, int _value, Integer _base, Integer _width) {
        super(_name, (Expression.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getExpressionNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        }

        if (_parent != null) getExpressionNode().setParent(_parent);

        // A null width keeps a single word; otherwise there is one word per 32 bits, as in the
        // sized int constructor.
        int size = 1;
        if (_width != null) size = Helpers.ceiling(_width, 32);

        value = new int[size];
        mask = new int[size];
        for (int i = 0; i < size; i++) {
            value[i] = 0;
            mask[i] = 0;
        }
        value[0] = _value;
        base = _base;
        width = _width;
    }

    /**
     * Works like the Expression.Branch variant, but it names and parents the dynamic node and
     * copies that name onto the expression node so both share it.
     */
    public Expression_ConstantInt(String _name, Dynamic.Branch _parent, int _value, Integer _base, Integer _width) {
        super(_name, (Dynamic.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            getExpressionNode().setName(getDynamicNode().getName());
        }

        if (_parent != null) getDynamicNode().setParent(_parent);

        int size = 1;
        if (_width != null) size = Helpers.ceiling(_width, 32);

        value = new int[size];
        mask = new int[size];
        for (int i = 0; i < size; i++) {
            value[i] = 0;
            mask[i] = 0;
        }
        value[0] = _value;
        base = _base;
        width = _width;
    }

    public Expression_ConstantInt(String _name, Expression.Branch _parent, Bit[] bitString, Integer _base, boolean hasWidth) {
        super(_name, (Expression.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getExpressionNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
        }

        if (_parent != null) getExpressionNode().setParent(_parent);

        Pair<int[], int[]> pair = loadFromString(bitString);
        value = pair.a;
        mask = pair.b;
        base = _base;
        width = hasWidth ? bitString.length : null;
    }

    public Expression_ConstantInt(String _name, Dynamic.Branch _parent, Bit[] bitString, Integer _base, boolean hasWidth) {
        super(_name, (Dynamic.Branch) null, null, true);
        if (_name == null) {
            int code = (_parent != null ? _parent.size() : 0) ^ hashCode();
            getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random())));
            getExpressionNode().setName(getDynamicNode().getName());
        }

        if (_parent != null) getDynamicNode().setParent(_parent);

        Pair<int[], int[]> pair = loadFromString(bitString);
        value = pair.a;
        mask = pair.b;
        base = _base;
        width = hasWidth ? bitString.length : null;
    }

    @Override
    public Expression copy(String _name, Expression.Branch _parent) {
        // Round-trips through the bit string: bits from the top of the width down to 0 are rebuilt
        // by the bit-string constructor, and width != null keeps a sized constant sized. An
        // unsized constant is copied at its computed width, so leading zero words are dropped.
        Expression_ConstantInt retVal = new Expression_ConstantInt(_name, _parent, substring(0, width == null ? computeWidth() : width), base, width != null);
        childCopy(retVal);
        return retVal;
    }

    @Override
    public Expression copy(String _name, Dynamic.Branch _parent) {
        Expression_ConstantInt retVal = new Expression_ConstantInt(_name, _parent, substring(0, width == null ? computeWidth() : width), base, width != null);
        childCopy(retVal);
        return retVal;
    }

    @Override
    public String toString() {
        String retVal;
        // Any x or z bit forces binary output, with the width (declared, else computed) as the
        // prefix and one character per bit of that width.
        if (isSpecial()) {
            retVal = Integer.toString(getWidth() == null ? computeWidth() : getWidth()) + "\'b";
            for (Bit bit: this) {
                retVal += toString(bit);
            }
        } else {
            int value = 0;
            int width = computeWidth();
            // Widths above 31 do not go through the single int of getInteger; the bits are grouped
            // into hex digits directly. Only One bits contribute a 1, which is exact here because
            // no mask bit is set.
            if ((getWidth() == null ? width : getWidth()) > 31) {
                retVal = (getWidth() == null ? width : getWidth()) + "\'h";
                // count pre-fills the first group so the leftover top bits form the leading digit.
                // Width 34 gives count 2, so the first digit holds 2 bits and eight full digits
                // follow.
                int count = 4 - (getWidth() == null ? width : getWidth()) % 4;
                count %= 4;
                for (Bit bit: this) {
                    value <<= 1;
                    value |= (bit.equals(Bit.One)? 1 : 0);
                    count++;

                    if (count >= 4) {
                        retVal += Integer.toHexString(value);
                        value = 0;
                        count = 0;
                    }
                }
            } else if (getWidth() != null) {
                retVal = Integer.toString((getWidth() == null ? width : getWidth()));
                // A missing base defaults to decimal. A base other than 2, 10 or 16 prints as
                // decimal too, so width 8 and value 12 in base 8 give "8'd12".
                int base = getBase() == null ? 10 : getBase();
                if (base == 2)
                    retVal += "\'b" + Integer.toString(getInteger(), 2);
                else if (base == 10)
                    retVal += "\'d" + Integer.toString(getInteger(), 10);
                else if (base == 16)
                    retVal += "\'h" + Integer.toString(getInteger(), 16);
                else
                    retVal += "\'d" + Integer.toString(getInteger(), 10);
            } else {
                // An unsized constant of at most 31 bits prints as a plain decimal number. Its bits
                // all lie in word 0, though a longer bit string leaves zero words above it.
                retVal = Integer.toString(this.value[0], 10);
            }
        }


        return retVal;
    }

    /**
     * Maps each bit state to its literal character, using the same letters the binary form of
     * toString emits.
     */
    private static String toString(Bit bit) {
        switch (bit) {
        case Zero: return "0";
        case One: return "1";
        case DontCare: return "x";
        case HighZ: return "z";
        default: return "?";
        }
    }

    @Override
    public Integer getInteger() {
        // Only single-word constants are returned as an int; anything spanning more words returns
        // null, even when the upper words are zero.
        if (value.length == 1)
            return value[0];
        return null;
    }

    @Override
    public Integer getWidth() {
        return width;
    }

    public Integer getBase() {
        return base;
    }

    /**
     * Finds the highest word with any value or mask bit set, then counts the significant bits in
     * it. Words {0, 1} give index 1 and i = 1, so the result is 33, and a zero constant returns 1.
     * If bit 31 of that word is set, the arithmetic shift never reaches zero within the loop, so
     * the result falls through to 32 * (index + 1).
     */
    public int computeWidth() {
        int index = value.length - 1;
        while (index >= 0 && mask[index] == 0 && value[index] == 0) {
            index--;
        }
        if (index < 0) return 1;

        for (int i = 0; i < 32; i++) {
            if (mask[index] >> i == 0 && value[index] >> i == 0) {
                return Math.max(i, 1) + 32 * index;
            }
        }

        return 32 * (index + 1);
    }

    /**
     * Returns true when any bit is x or z, since only those states set mask bits.
     */
    public boolean isSpecial() {
        for (int index = 0; index < mask.length; index++) {
            if (mask[index] != 0) return true;
        }
        return false;
    }

    public enum Bit {Zero, One, DontCare, HighZ};

    /**
     * Walks bits from msb - 1 down to lsb, so the range is half-open and the most significant bit
     * comes first.
     */
    private class BitIterator implements Iterator<Bit> {

        private BitIterator(int _lsb, int msb) {
            index = msb;
            lsb = _lsb;
        }

        @Override
        public boolean hasNext() {
            if (index > lsb) return true;
            return false;
        }

        @Override
        public Bit next() {
            // Decrements before reading, which is why the starting index msb itself is never read.
            // Past the end it returns null rather than throwing.
            if (hasNext())
                index--;
            else
                return null;

            // Word i holds bits 32i through 32i + 31, with word 0 the least significant.
            final int i = index / 32;
            final int j = index % 32;

            // If masked is 1
            if ((mask[i] >> j & 1) != 0) {
                // If value is 1
                if ((value[i] >> j & 1) != 0) {
                    return Bit.DontCare;
                }
                return Bit.HighZ;
            }

            // If masked is 0
            // If value is 1
            if ((value[i] >> j & 1) != 0) {
                return Bit.One;
            }
            return Bit.Zero;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private int index;
        private final int lsb;
    }

    /**
     * Returns the bits in [lsb, msb), most significant first, checked against the declared width
     * or, if there is none, the computed width. Example: value 5 with width 4 gives substring(0,
     * 4) = Zero, One, Zero, One.
     */
    public Bit[] substring(int lsb, int msb) {
        int usefulWidth = width == null ? computeWidth() : width;
        if (lsb < 0 || msb > usefulWidth || msb < lsb)
            throw new ArrayIndexOutOfBoundsException();

        Bit[] retVal = new Bit[msb - lsb];
        int index = 0;
        for (Iterator<Bit> i = new BitIterator(lsb, msb); i.hasNext();){
            retVal[index++] = i.next();
        }
        return retVal;
    }

    @Override
    public Iterator<Bit> iterator() {
        return new BitIterator(0, width == null ? computeWidth() : width);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public boolean isSame(Expression expression) {
        // Compares the raw words only, ignoring base and width, so 4'd5 and 8'd5 match. Equal
        // numbers stored in different word counts do not match.
        if (!(expression instanceof Expression_ConstantInt)) return false;
        Expression_ConstantInt integer = (Expression_ConstantInt)expression;
        if (value.length != integer.value.length) return false;
        if (mask.length != integer.mask.length) return false;
        for (int i = 0; i < value.length; i++) {
            if (value[i] != integer.value[i]) return false;
            if (mask[i] != integer.mask[i]) return false;
        }
        return true;
    }

    @Override
    public Dynamic.Node resolveTarget() {
        return null;
    }

    @Override
    public Expression bindGenerateReference(Expression binding) {
        return this;
    }

    /**
     * value and mask are parallel arrays of the same length that together encode each bit as set
     * up in loadFromString.
     */
    private final int[] value;
    private final int[] mask;
    private final Integer base;
    /**
     * Null means unsized. Besides appearing in toString, width bounds iteration and substring and
     * decides which toString form is used.
     */
    private final Integer width;
}
