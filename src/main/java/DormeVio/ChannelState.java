package DormeVio;

public final class ChannelState
{
	int stepV;
	int stepW;
	int stepX;
	int stepY;
	int stepZ;
	int phaseP;
	int phaseQ;
	int phaseR;
	int phaseS;
	int phaseT;
	int phaseU;
	short[] indices;
	short[] weights;
	boolean enabledP;
	boolean enabledQ;
	/**
	 * This is the only flag that starts true; all the others start false.
	 */
	boolean enabledS = true;
	boolean enabledR;
	byte byteE = 0;
	short shortG;
	short shortValue;
}
