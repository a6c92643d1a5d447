package uk.co.telvovik.SourcesPlayer;

// A GL queue element requests either a zoom or a multiplier change.
class GLQueueElement
{
	/**
	 * Which fields a request uses depends on operation.
	 */
	public int id;
	public GLQueueOperation operation;
	int h;
	int w;
	int y;
	int x;
	float yf;
	float xf;
	int my_id;

	/**
	 * my_id is left out of clear(), so it survives reuse.
	 */
	GLQueueElement(int my_id_in)
	{
		my_id = my_id_in;
	}

	void clear()
	{
		id = 0;
		operation = null;
		h = 0;
		w = 0;
		y = 0;
		x = 0;
		yf = 0;
		xf = 0;
	}
}
