package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Timeline extends Actor
{
  public Vector actors;
  public Vector effects;
  public Vector durations;
  public int elapsed;
  public int index2;
  public boolean running;
  public boolean finished2;
  
  public Timeline()
  {
    this.active = false;
    this.running = false;
    this.finished2 = false;
    this.elapsed = 0;
    this.index2 = 0;
    this.finished2 = false;
    
    this.actors = new Vector(20);
    this.effects = new Vector(20);
    this.durations = new Vector(20);
  }
  
  /**
   * Advances at most one frame per call and carries the overshoot into the next one. Once index2
   * passes the last actor, finished2 stops both updating and drawing.
   */
  public void updateMotion(int deltaTime, int dummy)
  {
    if ((this.finished2) || (!this.running)) {
      return;
    }
    this.elapsed += deltaTime;
    
    // durations, actors and effects share index2, so each must hold one entry per frame.
    int frameDuration = ((Integer)this.durations.elementAt(this.index2)).intValue();
    if (this.elapsed >= frameDuration)
    {
      this.elapsed -= frameDuration;
      this.index2 += 1;
      if (this.index2 >= this.actors.size()) {
        this.finished2 = true;
      }
    }
  }
  
  public void draw(Graphics g, GameCanvas ctx)
  {
    if ((this.finished2) || (!this.running)) {
      return;
    }
    ((Widget)this.actors.elementAt(this.index2)).paint(g, ctx);
    ((Widget)this.effects.elementAt(this.index2)).paint(g, ctx);
  }
}
