/*
 * Builds a memory of 2^AWidth words of DWidth bits out of smaller blocks that a subclass supplies
 * through getBlock, and preloads it from hex text. resolveComplete must run first, because it
 * stores the widths, the contents and the error context in fields. build parses the contents into
 * a map from word address to constant and creates shared data, address, enable and write wires. It
 * then covers the data width in groups: each group tiles blocks in columns across the data bits
 * and in rows across the high address bits, with a multiplexer choosing the row. Blocks with
 * asynchronous read get an output register, so the memory output is registered in both cases.
 */
package syritec.hw.plugins.builders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Array;
import syritec.hw.Dynamic_Logic;
import syritec.hw.Dynamic_Mux;
import syritec.hw.Dynamic_Register;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Dynamic_Wire.Type;
import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_ConstantInt.Bit;
import syritec.hw.Expression_Operation;
import syritec.hw.Expression_Reference;
import syritec.hw.plugins.Builder;
import syritec.rdl.AbstractPlugin;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Message;
import syritec.rdl.Parameter_Value;
import syritec.rdl.ResolveTable;
import syritec.rdl.Value;

public abstract class AbstractMemoryBuilder extends AbstractPlugin implements Builder {

    /**
     * A block geometry offered by a subclass: address and data width, and whether reads are
     * registered inside the block.
     */
    protected interface MemoryBlock {

        public int getDWidth();
        public int getAWidth();

        public boolean isSynchronousRead();

        public MemoryBlockInstance instantiate(String _name, Dynamic.Branch _parent);
    }

    protected interface MemoryBlockInstance {
        public void connect(
                    Expression _clock, Expression _reset, 
                    Expression _DataOut, Expression _DataIn, 
                    Expression _Address, Expression _Enable, Expression _WriteEnable,
                    int _addressWidth);

        /**
         * _contents is keyed by whole-memory word address. The offsets say which row's addresses
         * and which data bit this instance holds.
         */
        public void initialize(Map<Integer,Expression_ConstantInt> _contents, int _addressOffset, int _dataOffset);
    }

    /**
     * Called repeatedly with the data width still uncovered. Each pass covers a whole number of
     * block widths, so progress depends on the returned block's data width being no larger than
     * _dWidth.
     */
    protected abstract MemoryBlock getBlock(int _aWidth, int _dWidth);

    private String name;

    private int      AWidth;
    private int      DWidth;
    private String   contents;

    private Handler handler;
    private Location location;

    @Override
    public boolean build( 
                Dynamic.Branch           _module,
                Expression                  _clock, Expression    _reset, 
                Expression                  _start, Expression    _done)  {


        // A zero width means nothing is built, and the call still reports success.
        if (AWidth == 0 || DWidth == 0) return true;

        int DWidthRemaining = DWidth;

        Map<Integer,Expression_ConstantInt> memoryMap = new HashMap<Integer,Expression_ConstantInt>();
        BufferedReader reader = new BufferedReader(new StringReader(contents));
        try {
            String line = null;
            int address = 0;
            int lineNo = 0;
            Pattern hex = Pattern.compile("[a-fA-F0-9]*");
            while ((line=reader.readLine())!=null) {
                lineNo++;

                line = line.trim();
                
                // Blank lines neither store data nor advance the address.
                if (line.length()<1) continue;

                int colon = line.indexOf(":");
                String remaining = line;
                if (colon != -1) {
                    try {
                        // An optional "hex:" prefix sets the address for this line. If parsing
                        // fails, the error is logged and the previous address stays in use.
                        address = Integer.valueOf(line.substring(0, colon).trim(), 16);
                    } catch (Exception _e) {
                        handler.log(new DefaultMessage(location, new UnresolvedMessageClass("HWMemoryBuilderAddress"), lineNo, line));
                    }
                    remaining = line.substring(colon+1);
                }

                remaining = remaining.trim();

                if (remaining.length()>0) {
                    if (!hex.matcher(remaining).matches()) {
                        handler.log(new DefaultMessage(location, new UnresolvedMessageClass("HWMemoryBuilderData"), lineNo, remaining));
                        continue;
                    }
                    // Hex digits are read from the right, so index DWidth-1 holds the least
                    // significant bit. Extra high digits are dropped and missing high bits become
                    // zero. For example, with DWidth 6, "2F" fills bits 1,0,1,1,1,1 = 47.
                    Bit[] string = new Bit[DWidth];
                    int j = DWidth-1;
                    for (int i=remaining.length()-1; i>=0; --i) {
                        char in = remaining.charAt(i);
                        int bit = Integer.parseInt(in+"", 16);
                        for (int k=0; k<4 && j-k >=0; ++k) {
                            string[j-k] = ((bit&1)!=0) ? Bit.One : Bit.Zero;
                            bit = bit>>1;
                        }
                        j -= 4;
                        if (j<0) break;
                    }
                    while (j>=0) string[j--] = Bit.Zero; // zero-extension of remaining data

                    memoryMap.put(address, new Expression_ConstantInt(string, 16, true));

                    // Each data line fills one word, so consecutive lines land at consecutive
                    // addresses unless a prefix resets the address.
                    address++;
                }
            }
        } catch (IOException _e) {
            // IGNORE - It is a string reader, IOExceptions should not occur
        }

        Expression  dataOut     = new Expression_Reference(new Dynamic_Wire("__DATAOUT_" +name, _module, Type.Wire, new Expression_ConstantInt(DWidth), "Memory: "+name).getDynamicNode());
        Expression  dataIn      = new Expression_Reference(new Dynamic_Wire("__DATAIN_"  +name, _module, Type.Wire, new Expression_ConstantInt(DWidth), "Memory: "+name).getDynamicNode());
        Expression  address     = new Expression_Reference(new Dynamic_Wire("__ADDRESS_" +name, _module, Type.Wire, new Expression_ConstantInt(AWidth), "Memory: "+name).getDynamicNode());
        // Enable and write are created without a width expression, unlike the data and address
        // wires.
        Expression  enable       = new Expression_Reference(new Dynamic_Wire("__ENABLE_"   +name, _module, Type.Wire, null, "Memory: "+name).getDynamicNode());
        Expression  write       = new Expression_Reference(new Dynamic_Wire("__WRITE_"   +name, _module, Type.Wire, null, "Memory: "+name).getDynamicNode());

        while (DWidthRemaining>0) {
            MemoryBlock block = getBlock(AWidth, DWidthRemaining);

            // Example: DWidth 36, AWidth 12 and a 16-bit, 10-address block give cols 2, rows 4 and
            // width 32 at base 0. The next pass then covers the remaining 4 bits at base 32.
            int cols = DWidthRemaining / block.getDWidth();
            int rows = (AWidth>block.getAWidth()) ? (int)Math.pow(2, AWidth-block.getAWidth()) : 1;

            int width = cols * block.getDWidth();

            // base is the lowest dataOut bit this group drives; it is also used to offset the
            // dataIn slices.
            int base = DWidth-DWidthRemaining;

            Expression  groupRegisteredOut   = new Expression_Operation(Expression_Operation.Operation.BitRange, dataOut, new Expression_ConstantInt(base+width-1), new Expression_ConstantInt(base));

            Expression  groupUnregisteredOut;
            Expression  internalAddress;
            Expression  externalAddress     = null;
            Expression  rowsDataOut         = null;
            Dynamic.Branch rowMux             = null;

            if (block.isSynchronousRead()) {
                groupUnregisteredOut   = groupRegisteredOut;
            } else {
                // Asynchronous blocks drive an intermediate wire that a register clocked by _clock
                // and enabled by enable copies into this group's dataOut slice. Synchronous blocks
                // drive the slice directly.
                groupUnregisteredOut   = new Expression_Reference(new Dynamic_Wire("__UNREGOUT_" +name + "_G"+DWidthRemaining, _module, Type.Wire, new Expression_ConstantInt(width), "Memory: "+name).getDynamicNode());
                Dynamic_Register register = new Dynamic_Register("__REGOUT_"+name+"_G"+DWidthRemaining, _module, _clock, _reset, null, enable, groupUnregisteredOut, new Expression_ConstantInt(width));
                            new Dynamic_Logic( null, _module, groupRegisteredOut, register.getOut());
            }

            Expression groupDataOut;
            if (rows==1) {
                internalAddress     = address;
                groupDataOut    = groupUnregisteredOut;
            } else {
                // With several rows, the low block.getAWidth() address bits go to every block and
                // the high bits select the row.
                internalAddress =   new Expression_Operation(Expression_Operation.Operation.BitRange, address, new Expression_ConstantInt(block.getAWidth()-1), new Expression_ConstantInt(0));
                externalAddress =   new Expression_Operation(Expression_Operation.Operation.BitRange, address, new Expression_ConstantInt(AWidth-1), new Expression_ConstantInt(block.getAWidth()));

                groupDataOut     =  new Expression_Reference(new Dynamic_Wire("__DATAOUT_"+name+"_G"+DWidthRemaining, _module, Type.Reg, new Expression_ConstantInt(width), "Memory: "+name).getDynamicNode());
                                    new Dynamic_Logic( null, _module, groupUnregisteredOut, groupDataOut);

                // Each row's output goes into one element of this array of width-bit wires, and
                // the multiplexer keyed on the high address bits picks one element into
                // groupDataOut.
                Dynamic.Branch array      = (Dynamic.Branch)new Dynamic_Array("__ROWOUT_"+name+"_G"+DWidthRemaining, _module, new Expression_ConstantInt(rows)).getDynamicNode();
                new Dynamic_Wire(null, array, Type.Wire, new Expression_ConstantInt(width), "Memory: "+name);
                rowsDataOut     = new Expression_Reference(array);

                // A block that registers its read gives the word of the address of the last
                // enabled edge, so its row is chosen by that edge's high address bits, held here.
                rowMux          = (Dynamic.Branch)new Dynamic_Mux("Mux: "+name+" Group"+DWidthRemaining, _module, groupDataOut, !block.isSynchronousRead() ? externalAddress
                                    : new Dynamic_Register("__ROWSELECT_"+name+"_G"+DWidthRemaining, _module, _clock, _reset, null, enable, externalAddress, new Expression_ConstantInt(AWidth-block.getAWidth())).getOut()).getDynamicNode();
            }

            for (int i=0; i<rows; ++i) {

                Expression rowEnable;
                Expression rowWrite;

                Expression rowDataOut;
                if (rows==1) {
                    rowEnable       = enable;
                    rowWrite        = write;
                    rowDataOut      = groupDataOut;
                } else {
                    // A row is enabled, and written, only when the high address bits equal its
                    // index, so a single row responds to each access.
                    rowEnable       = new Expression_Operation(Expression_Operation.Operation.BitAnd, enable, new Expression_Operation(Expression_Operation.Operation.Eq, externalAddress, new Expression_ConstantInt(i)));
                    rowWrite        = new Expression_Operation(Expression_Operation.Operation.BitAnd, write,  new Expression_Operation(Expression_Operation.Operation.Eq, externalAddress, new Expression_ConstantInt(i)));
                    rowDataOut      = new Expression_Operation(Expression_Operation.Operation.ArraySelect, rowsDataOut, new Expression_ConstantInt(i));
                                        // Adds the multiplexer entry for index i, which selects
                                        // this row's array element.
                                        new Dynamic_Logic( null, rowMux, new Expression_ConstantInt(i), rowDataOut);

                }
    
                for (int j=0; j<cols; ++j) {

                    int low  = j*block.getDWidth();
                    int high = low + block.getDWidth() - 1;
 
                    MemoryBlockInstance instance = block.instantiate("__MEMORY_"+name+"_G"+DWidthRemaining+"_"+i+"_"+j, _module);

                    Expression grainDataOut   = new Expression_Operation(Expression_Operation.Operation.BitRange, rowDataOut, new Expression_ConstantInt(high), new Expression_ConstantInt(low));
                    // A column reads its own width-bit slice of the row output, and its input
                    // slice is shifted by base into the shared dataIn.
                    Expression grainDataIn    = new Expression_Operation(Expression_Operation.Operation.BitRange, dataIn, new Expression_ConstantInt(base+high), new Expression_ConstantInt(base+low));

                    instance.connect(_clock, _reset, 
                                        grainDataOut, grainDataIn,
                                        internalAddress, rowEnable, rowWrite, (rows==1) ? AWidth : block.getAWidth());
                    // Row i starts at word i << block.getAWidth(); with a 10-bit block, row 2
                    // starts at word 2048.
                    instance.initialize(memoryMap, i << block.getAWidth(), low+base);
                }
            }
            // Adds a final multiplexer entry with no index, giving a value of width don't-care
            // bits.
            if (rowMux != null)
                new Dynamic_Logic( null, rowMux, null, new Expression_Operation(Expression_Operation.Operation.Replicate, new Expression_ConstantInt(width), new Expression_ConstantInt(new Bit[]{ Bit.DontCare }, null, true)));
            DWidthRemaining -= width;
        }

        return true;
    }

    /**
     * Expects exactly three arguments: address width, data width, and contents text. Any other
     * count is logged with that count, and false is returned.
     */
    @Override
    public boolean resolveComplete(
                    Dynamic_External _dynamic, Parameter_Value[] arguments,
                    Handler _handler, ResolveTable resolveTable, Location _location) {
        name = _dynamic.getDynamicNode().getName();

        handler = _handler;
        location = _location;
        
        if (arguments.length==3) {
            AWidth = arguments[0].getValue().getInteger();

            // A port argument sizes each word to hold its message's largest data plus tag width.
            if (arguments[1].getValue().getType().equals(Value.Type.Port)) {
                Message message = (Message)arguments[1].getValue().getPort();
                   
                DWidth = message.getMessageActual().getMaxDataWidth() + 
                         message.getMessageActual().getMaxTagWidth();
            }
            else if (arguments[1].getValue().getType().equals(Value.Type.Literal)) {
                // A literal is first looked up as a node name in the concrete parent. If it names
                // a Message, the widths come from that message; otherwise the literal is read as
                // an integer.
                syritec.rdl.Dynamic.Node target = _dynamic.getDynamicNode().getConcreteParent().get(arguments[1].getValue().getLiteral());

                if (target!=null && target.getDynamic() instanceof Message)
                    DWidth = ((Message)target.getDynamic()).getMessageActual().getMaxDataWidth() + ((Message)target.getDynamic()).getMessageActual().getMaxTagWidth();
                else
                    DWidth = arguments[1].getValue().getInteger();
            }
            else {
                DWidth = arguments[1].getValue().getInteger();
            }
            contents = arguments[2].getValue().getAsString();

            // Some small validations
            if (AWidth>30) { // limit the address space to 2^30 words
                _handler.log( new DefaultMessage( 
                                    _location, 
                                    new UnresolvedMessageClass("HWMemoryBuilderAWidth"),
                                        AWidth, 30));
                // Rejecting AWidth above 30 keeps the row count computed in build (a power of two)
                // and the row offsets (i << block.getAWidth()) within int range.
                return false;
            }
        } else {
            _handler.log( new DefaultMessage( 
                                _location, 
                                new UnresolvedMessageClass("HWMemoryBuilderArgs"),
                                    arguments.length));
            return false;
        }    
        return true;
    }

}
