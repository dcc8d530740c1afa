/*
 * Interprets scripts held in the resource /r.bin: a header with the global byte array data and the
 * script count, then a table of 4-byte offsets, then script bodies decoded into one short array
 * per instruction. init must run first and loads script 65. setScript selects a script and loads
 * it if needed. runCommand steps through it until it reaches a stop, the end, or a general command
 * handed to Game.instance.execute. Negative codes are handled here: call and return through an
 * 8-deep stack, end, load, unload, byte arithmetic on data and conditional jumps.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Script {

	/**
	 * Global variables addressed by index; operand type 10 reads from here, and arithmetic results
	 * are written back truncated to a byte.
	 */
	public static byte[] data;
	/**
	 * Holds string operands of types 13 and 14, with an instruction storing the index; a "" entry
	 * is a free slot that readTerminal reuses.
	 */
	public static Vector strings;
	
	/**
	 * Indexed by script id, then by instruction; a null entry is a script not loaded yet.
	 */
	private static short[][][] scripts;

	private static short[] regs;
	/**
	 * Each frame holds the caller's script id and the pc of its call instruction.
	 */
	private static short[][] callStack;
	private static byte stackDepth;
	private static short scriptId;
	private static short pc;
	private static boolean running;
	private static boolean continueFlag;

	private static String resourcePath;
	
	/**
	 * Passing false makes readHead allocate data and the scripts table, so this load has to come
	 * before any other.
	 */
	public static void init() 
	{
		try {
			callStack = new short[8][2];
			stackDepth = 0;
			pc = 0;
			
			strings = new Vector();
			
			regs = new short[8];
			
			running = true;
			continueFlag = true;
			scriptId = 65;
			loadScript(65, false);
		}
		catch (Exception e) 
		{ 
			System.out.println("Script::init() " + e);
		}
	}
	 
	/**
	 * Either way the stream ends at the offset table; skipping covers dataSize bytes of data plus
	 * the 2-byte script count.
	 */
	private static void readHead(final DataInputStream dis, final boolean bAlreadyLoaded) 
	{ 
		try 
		{ 
			 final short dataSize = dis.readShort(); 
			 if (bAlreadyLoaded) 
			 { 
				 dis.skip(dataSize+2); 
				 return;
			 } 
			 
			 // global variables 
			 data = new byte[dataSize]; 
			 for (int i=0; i<dataSize; i++) 
			 { 
			 data[i] = dis.readByte(); 
			 } 
			 
			 // scripts allocs 
			 final	short scriptOffsetCount = dis.readShort();
			 
			 scripts = new short[scriptOffsetCount][][]; 
			 
		} 
		catch (Exception e) 
		{ 
			 System.out.println("Script::readHead() " + e); 
		} 
	} 

	/**
	 * With bLoadOffsetTable true, the method returns at once if the script is already present, and
	 * it skips the header instead of reallocating data.
	 */
	private static void loadScript(int id, final boolean bLoadOffsetTable) {
		 try {
			 // The && order matters: on the first call scripts is still null until readHead
			 // allocates it.
			 if (bLoadOffsetTable && scripts[id] != null) return;
			 
			 DataInputStream dis;
			 resourcePath="/r.bin";
			 InputStream stream = resourcePath.getClass().getResourceAsStream(resourcePath);
			 dis = new DataInputStream(stream);
			 
			 readHead(dis, bLoadOffsetTable);  
			 
			 // read offset
			 dis.skip(id << 2);
			 // Table entries are 4 bytes, so id << 2 reaches entry id, whose value is then skipped
			 // from just after that entry; for id 3, table bytes 12 to 15 hold that distance.
			 dis.skip(dis.readInt());
			 
			 // allocate the number of action
			 final short scriptSize = dis.readShort(); 
			 scripts[id] = new short[scriptSize][]; 
			 short command;
	         short size;
			 for (int i=0; i<scriptSize; i++) {
				 // command definition
				 int paramSize 	= 0;
				 command 				= dis.readShort();
				 size 					= dis.readByte(); 
				 
				 // A condition list with 2 tests needs 2 + 10 + 1 = 13 shorts; a general command
				 // with 3 parameters needs 2 + 6 = 8.
				 if (command == -1) 
					{
						 // five slots per condition, plus one for the jump offset
						 scripts[id][i] = new short[2 + (size * 5) + 1];
					} 
				 else 
				 {
					 scripts[id][i] = new short[2 + (size << 1)]; 
				 }
				 
				 scripts[id][i][paramSize++] = command;
				 scripts[id][i][paramSize++] = size;
				 
				 for (int j=0; j<size; j++) 
					{ 
					 if (command == -1) 
					 {
						// read the left terminal first
                        readTerminal(dis, scripts[id][i], paramSize);
                        paramSize += 2;
						// read the condition operator now
						scripts[id][i][paramSize++] = dis.readByte();
					}
					 
					 readTerminal(dis, scripts[id][i], paramSize); 

					 paramSize += 2;
					}
				 
				 if (command == -1) 
				 {
					 // The jump offset goes last, where runCommand reads it at length - 1.
					 scripts[id][i][paramSize] = dis.readShort();
				 }
			 } 
			 dis.close();
		 } 
		 catch (Exception e) 
		 { 
		 	System.out.println("Script::LoadScript() " + e); 
		 } 
	}

	 /**
	  * Only non-negative commands are scanned; their string slots are blanked for readTerminal to
	  * reuse, while strings of negative commands keep their slots.
	  */
	 private static void unloadScript(int id)
	 {
		 try 
		 {
		 if (scripts[id] == null) 
		 {
		 	return;
		 }
		 
		 for (int i=0; i<scripts[id].length; i++) 
		 {
			 short command = scripts[id][i][0];
			 if (command < 0)
			 	continue;
			 short param    = scripts[id][i][1];
			 for (int find = 0; find < param; find++) 
			 {
			 	short paramType = scripts[id][i][2 + (find << 1)];
			 	if (paramType == 13 || paramType == 14 ) 
			 	{						 
			 		short paramId = scripts[id][i][2 + (find << 1)+1];
				 	// free the string slot
			 		strings.setElementAt("", paramId);
			 	}
			 }
		 }
		 scripts[id] = null;
		 } 
		 catch (Exception e) 
		 { 
			 System.out.println("Script::unloadScript(int) " + e); 
		 } 
	 }

	 /**
	  * Writes a type and value at command[idx] and idx+1. Types 10, 11, 12 and 17 read a short,
	  * types 15, 16 and 18 a signed byte, and types 13 and 14 a string whose index becomes the
	  * value; any other type reads nothing and stores 0.
	  */
	 private static void readTerminal(final DataInputStream dis, final short[] command, int idx) 
	 { 
		 try 
		 {
			 byte type  	= dis.readByte();
			 short value = 0;
			 
			 switch(type) 
			 { 
			 case 13: 
			 case 14: 
			 { 
			 	StringBuffer tempStr = new StringBuffer("");
			 	short len = dis.readShort();
			 	// read the string from the file
			 	for (int i = 0; i < len; i++)
			 	{
			 		tempStr.append(dis.readChar());
			 	}

			 	// reuse a free string slot
			 	boolean bAdd = true;
			 	// The first blank slot is refilled, and the vector grows only when there is none,
			 	// so the indices of live strings never shift.
			 	for (int find = 0; find < strings.size(); find++) {
			 		
			 		String sFind = (String)strings.elementAt(find);
			 		if (sFind != null && sFind.equals("")) {
			 			strings.setElementAt(tempStr.toString(), find);
			 			
			 			value = (short)find;
			 			bAdd = false;
			 			command[idx++] = type;
			 			command[idx] = value;

			 			return;
			 		}
			 	}
			 	
			 	if (bAdd)
			 	{
			 		strings.addElement(tempStr.toString());
			 		value = (short)(strings.size()-1);
			 	}
			 }
			 break; 

			 case 10: 
			 case 11: 
			 case 12: 
			 case 17: 
			 value = dis.readShort();
			 break; 

			 case 15: 
			 case 16: 
			 value = dis.readByte();
			 break;

			 case 18: 
			 value = dis.readByte();
			 break;

			 default:
			 }

			 command[idx++] = type;
			 command[idx] = value;
			 
			 }
		 catch (Exception e) 
		 {
		 	System.out.println("Script::readTeminal() " + e); 
		 } 
	}

	 /**
	  * Restarts at instruction 0 and clears any stop; the call stack is left as it is.
	  */
	 public static void setScript(int id) {
		 
	 	running = true;
	 	continueFlag = true;
	 	scriptId = (short)id;
		 pc = 0;
		 
		if (scripts[scriptId] == null) {
			loadScript(scriptId, true);
		}
	}

	 public static void runCommand() {
		 
	 continueFlag = true;
	 while (running && continueFlag && pc < scripts[scriptId].length) {
	 try {
		 if (pc < 0 || pc >= scripts[scriptId].length) continue;

		 int paramSize = 0;
		 
		 // get the command
		 short command = scripts[scriptId][pc][paramSize++];

		 // params are only added on general actions, not on this engine control
		 if (command != -1) 
		 {
			 short size = scripts[scriptId][pc][paramSize++];
			 // Starting at 3 skips command, size and the first type, so only parameter values
			 // reach regs and their types are ignored.
			 paramSize = 3;
			 for (int j=0; j<regs.length; j++) regs[j] = 0;
			 for (int i=0; i<size; i++) 
			 {
				 regs[i] = scripts[scriptId][pc][paramSize];
				 paramSize += 2;
			 }
		 }

		 switch(command) 
		 {
				case -2:
					// continue skips the pc++ below, so the callee starts at 0; on return, the
					// stored pc still points at this call and is stepped past.
					callStack[stackDepth][0] = scriptId;
					callStack[stackDepth][1] = pc ;
					stackDepth++;
					scriptId = regs[0];
					pc = 0;
					loadScript(scriptId, true);
					continue;

				case -3:
					// The break lets the pc++ below move past the call instruction in the caller.
					if (stackDepth > 0) {
						popCall();
						break;
					}
					stop();
					continue;

				case -4:
					// Moving pc to the end also makes the loop condition fail.
					stackDepth = 0;
					pc = (short)scripts[scriptId].length;
					stop();
					break;

		 case -5: 
			 loadScript(regs[0], true);
			 break;

		 case -6: 
			 unloadScript(regs[0]);
			 break;

		 // virtual operators				 
		 case -7:
		 {
			 // Slot 3 is the data index written, slots 4 and 5 the first operand, slot 7 the
			 // operator and slots 8 and 9 the second operand. Size 2 assigns, and size 4 applies
			 // +, -, * or / for operators 6 to 9. For data[2] = 5, a literal 3 and operator 6, the
			 // result is 8; 100 + 50 would wrap to -106.
			 paramSize = scripts[scriptId][pc][1];
			 
			 if (paramSize >= 2 && paramSize <= 4) {
			 	 short targetID = scripts[scriptId][pc][3];
			 	
				 short target;

			 	if (paramSize == 2) {
				 	 final short param0Type = scripts[scriptId][pc][4];
				 	 if (param0Type == 10)
					 {
				 		 // param0 is read from data
			 			 target = data[scripts[scriptId][pc][5]];
					 } 
					 else 
					 {
						 // param0 is a literal
			 			 target = ((scripts[scriptId][pc][5])); 
					 }
				 	 
				 	 data[targetID] = (byte)target;

				 } else if (paramSize == 4) {
				 	 final short param0Type = scripts[scriptId][pc][4];
				 	if (param0Type == 10) 
					 {
						 // param0 is read from data
						 target = (data[scripts[scriptId][pc][5]]);
					} 
					 else 
					 {
						 // param0 is a literal
			 			target = ((scripts[scriptId][pc][5]));				 				
					 }
													 
				 	 final short operatorType = scripts[scriptId][pc][7];

			 		 final short param1Type = scripts[scriptId][pc][8];
					 int operand ;
					 if (param1Type == 10) {
						 operand = (data[scripts[scriptId][pc][9]]);	 				
					} else {
				 		 operand =((scripts[scriptId][pc][9]));
					 }
			
				 	 switch (operatorType) {
				 			 case 6:
							 data[targetID] = (byte) (target + operand);
				 			 break;
				 			 case 7:
				 				data[targetID] = (byte) (target - operand);
				 			 break;
				 			 case 8:
				 				 data[targetID] = (byte) (target * operand);
				 			 break;
				 			 case 9:
				 				 data[targetID] = (byte) (target / operand);
								 break;
				 default:
				 }
			 	}
			 }
		 		break;
		 }

		 case -1:
		 {
			 final short count = scripts[scriptId][pc][1];

			 // Tests are ANDed in order. The first failure adds the jump offset and stops testing,
			 // and an operator outside 10 to 15 counts as a failure. With pc 10 and offset 3, the
			 // pc++ below lands on 14.
			 for (int i = 0; i < count; i++) {
				 // each condition: type0, value0, operator, type1, value1
				 final int base = 2 + i * 5;
				 final short param0Type = scripts[scriptId][pc][base]; 
				 final short operatorType = scripts[scriptId][pc][base + 2]; 
				 final short param1Type 	= scripts[scriptId][pc][base + 3];
					
				 // a global operand is read from data
				 short param0 = 0;
				 short param1 	= 0;
				 
				 if (param0Type == 10)
				 {
					 param0 = (data[scripts[scriptId][pc][base + 1]]);
				 } 
				 else 
				 {
					 param0 = (scripts[scriptId][pc][base + 1]);
				 }
				 
				 if (param1Type == 10)
				 {
					 param1 = (data[scripts[scriptId][pc][base + 4]]);
				} 
				 else 
				 {
					 param1 = (scripts[scriptId][pc][base + 4]);
				 }
				 boolean success = false;				
					switch (operatorType) {
						case 10:
							success = (param0 == param1);
							break;
						case 11:
							success = (param0 != param1);
							break;
						case 12:
							success = (param0 < param1);
							break;
						case 13:
							success = (param0 > param1);
							break;
						case 14:
							success = (param0 <= param1);
							break;
						case 15:
							success = (param0 >= param1);
							break;
					}
					// get the gotoFalse value
					final int sz = scripts[scriptId][pc].length - 1;

					if (success == false) {
						short add = scripts[scriptId][pc][sz];
						pc += add;
						break;
					}
			}
			
			break; 
		 }

		 default:
			 // Clearing continueFlag ends this call once pc has advanced; the next runCommand goes
			 // on from the following instruction.
			 continueFlag = false;
			 Game.instance.execute(command, regs);
			 break;
		 }
		 
		 pc++;

		 // Loops so that nested calls ending together all unwind at once; at depth 0, reaching the
		 // end stops the run.
		 while (pc == scripts[scriptId].length) {
			 if (stackDepth>0){
				 popCall();
				 // Back in the caller, the call instruction itself is done.
				 pc++;
			 }
			 else
			 {
				 stop();
				 break;
			 }
		}
	 } catch (Exception e) {
		 System.out.println("Script.runCommand() make errors!!" + e);
		 // The failed instruction is passed over, so it is not run again.
		 pc++;
	 }
	 }//end of the while
	}

	  /**
	   * Stopping also returns Game to its previous state.
	   */
	  private static void stop() 
	  { 
		  running = false; 
		  Game.instance.setState(Game.previousState);
	  }

	  /**
	   * pc and the call stack are kept, so the run continues where it stopped.
	   */
	  public static void resume() 
	  { 
		  running = true; 
		  continueFlag = true; 
	   }

	 private static void popCall()
	 {
		 stackDepth--;
		 scriptId = callStack[stackDepth][0];
		 pc = callStack[stackDepth][1];
	 }

	 /**
	  * Afterwards init must run again, since it rebuilds regs, strings, the call stack and,
	  * through readHead, data and scripts.
	  */
	 public static void release() {
		 
		 if (regs != null)
			 regs = null;

		 if (data != null)
		 	data = null;
		 
		 if (strings != null)
		 {
			 strings = null;
		 }
		 
		 if (scripts != null)
		 	{
			 for (int i = 0; i < scripts.length; i++)
			 {
				 if (scripts[i] != null)
				 {
					 for (int j = 0; j < scripts[i].length; j++)
					 {
						 scripts[i][j] = null;
						 }
					 
					 scripts[i] = null;
					 }
				}
		 	 scripts = null;
		 	}

		 if (callStack != null)
		 	{
			 for (int i = 0; i < callStack.length; i++)
			 {
		 		 callStack[i] = null;
			 	}
		 	callStack = null;
		 	}
		 }

	/**
	 * There is no length prefix, so load expects data to be allocated already at the same size,
	 * which init does from the resource header.
	 */
	public static void save(DataOutputStream dos) throws IOException {
		for (int i=0; i<data.length; i++) {
			dos.writeByte(data[i]);
		}
	}
	
	public static void load(DataInputStream dis) throws IOException {
		for (int i=0; i<data.length; i++) {
			data[i] = dis.readByte();
		}
	}
}
