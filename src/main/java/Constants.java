/**
 * Values the engine compares its check keys with before it does any work: [18] is
 * GameEngine.checkKey and [19] GameEngine.checkKeyB.
 */
public class Constants
{
	public static int[] checkValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 55838, 772};
}
