package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Timeline extends Actor
{
  public Vector actors;
  public Vector effects;
  public Vector durations;
  public int elapsed;
  public int currentFrame;
  public boolean running;
  public boolean ended;
  
  public Timeline()
  {
    this.active = false;
    this.running = false;
    this.ended = false;
    this.elapsed = 0;
    this.currentFrame = 0;
    this.ended = false;
    
    this.actors = new Vector(20);
    this.effects = new Vector(20);
    this.durations = new Vector(20);
  }
  
  /**
   * Advances at most one frame per call and carries the overshoot into the next one. Once
   * currentFrame passes the last actor, ended stops both updating and drawing.
   */
  public void updateMotion(int time, int dt)
  {
    if ((this.ended) || (!this.running)) {
      return;
    }
    this.elapsed += time;
    
    // durations, actors and effects share currentFrame, so each must hold one entry per frame.
    int frameDuration = ((Integer)this.durations.elementAt(this.currentFrame)).intValue();
    if (this.elapsed >= frameDuration)
    {
      this.elapsed -= frameDuration;
      this.currentFrame += 1;
      if (this.currentFrame >= this.actors.size()) {
        this.ended = true;
      }
    }
  }
  
  public void draw(Graphics g, GameCanvas ctx)
  {
    if ((this.ended) || (!this.running)) {
      return;
    }
    ((Widget)this.actors.elementAt(this.currentFrame)).paint(g, ctx);
    ((Widget)this.effects.elementAt(this.currentFrame)).paint(g, ctx);
  }
}
