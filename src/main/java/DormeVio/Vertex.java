package DormeVio;

/**
 * Plain field holder with no behaviour of its own.
 */
public final class Vertex {
	int  spriteX;
	int  spriteY;
	int  spriteZ;
	short widthA;
	short heightA;
	short flagsA;
	int  timerA;
	short widthB;
	int  timerB;
	int  timerC;
	int  timerD;
	int  timerE;
	int  timerF;
}
