/*
 * A TimedActor of type 1 and state 1 that adds no stream data of its own; on each update it aligns
 * to its bottom and moves before the base update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SingleObject extends TimedActor{

	public SingleObject(){
		type = 1;
		state = 1;
	}
	
    public void load(DataInputStream stream) throws IOException{
	      super.load(stream);
	}
    
    public void update(){
		this.alignBottom();
		this.moveToCurrent();
		super.update();	
	}

	
}
