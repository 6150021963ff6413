// The implementation of unit Producer (map.rdl), with the ports of its shell: sends 0, step,
// 2 * step, ... on out, one count a round. A port is written (or read) only while it is ready,
// and that ends the round (__Done).
module ProducerCounter(__Clock, __Reset, __Done, __Ready, out, out_write, out_ready);
	parameter step = 1;
	input __Clock;
	input __Reset;
	output __Done;
	input __Ready;
	output [7:0] out;
	output out_write;
	input out_ready;

	reg [7:0] count;

	assign out = count;
	assign out_write = __Ready & out_ready;
	assign __Done = out_write;

	always @(posedge __Clock) begin
		if (__Reset) count <= 0;
		else if (__Done) count <= count + step;
	end
endmodule
