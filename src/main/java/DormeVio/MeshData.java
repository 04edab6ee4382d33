package DormeVio;

/**
 * Plain holder of counts and short arrays, filled and read elsewhere.
 */
public final class MeshData
{
	int countA;
	int countB;
	int countC;
	int countD;
	int countE;
	int countF;
	int countG;
	int countH;
	int countI;


	short[] primaryShorts;
	short[] secondaryShorts;
}
