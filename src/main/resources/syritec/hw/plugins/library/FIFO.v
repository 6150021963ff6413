// A first-in first-out queue of 2^AWIDTH - 1 words of WIDTH bits, kept in a SyritecRAM.
// A word is taken when InValid and InReady are high, and given when OutValid and OutReady are.
module SyritecFIFO(Clock, Reset, InData, InValid, InReady, OutData, OutValid, OutReady);
	parameter WIDTH = 8;
	parameter AWIDTH = 4;
	input Clock;
	input Reset;
	input [WIDTH-1:0] InData;
	input InValid;
	output InReady;
	output [WIDTH-1:0] OutData;
	output OutValid;
	input OutReady;

	reg [AWIDTH-1:0] Head, Tail;
	wire [AWIDTH-1:0] NextHead = Head + 1;
	wire [AWIDTH-1:0] NextTail = Tail + 1;
	wire Write = InValid & InReady;
	wire Read = OutValid & OutReady;
	// The RAM reads a cycle late, so it is addressed with the word that will be at the head.
	wire [AWIDTH-1:0] ReadAddress = Read ? NextHead : Head;
	reg Written;

	assign InReady = (NextTail != Head);
	// A word written in the last cycle at the head is not in the RAM's output yet.
	assign OutValid = (Head != Tail) & ~Written;

	SyritecRAM #(.WIDTH(WIDTH), .AWIDTH(AWIDTH)) Store(
		.Clock(Clock),
		.WriteEnable(Write),
		.WriteAddress(Tail),
		.WriteData(InData),
		.ReadAddress(ReadAddress),
		.ReadData(OutData)
	);

	always @(posedge Clock) begin
		if (Reset) begin
			Head <= 0;
			Tail <= 0;
			Written <= 0;
		end
		else begin
			if (Write) Tail <= NextTail;
			if (Read) Head <= NextHead;
			Written <= Write & (Tail == ReadAddress);
		end
	end
endmodule
