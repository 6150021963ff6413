// A RAM of 2^AWIDTH words of WIDTH bits: one write port, one read port with a registered read.
module SyritecRAM(Clock, WriteEnable, WriteAddress, WriteData, ReadAddress, ReadData);
	parameter WIDTH = 8;
	parameter AWIDTH = 4;
	input Clock;
	input WriteEnable;
	input [AWIDTH-1:0] WriteAddress;
	input [WIDTH-1:0] WriteData;
	input [AWIDTH-1:0] ReadAddress;
	output reg [WIDTH-1:0] ReadData;

	reg [WIDTH-1:0] Memory [0:(1<<AWIDTH)-1];

	always @(posedge Clock) begin
		if (WriteEnable) Memory[WriteAddress] <= WriteData;
		ReadData <= Memory[ReadAddress];
	end
endmodule
