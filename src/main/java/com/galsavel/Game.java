package com.galsavel;

import com.galsavel.net.NetHandler;
import com.galsavel.net.Player2;
import com.galsavel.utils.InputTarget;
import com.galsavel.utils.Rand;
import com.galsavel.utils.Scheduler;

public final class Game implements InputTarget {

  /**
   * Set by the constructor; Bomb and the spawning code reach the running battle through it.
   */
  public static Game instance;
  
  /**
   * 0 means stopped, 2 means between rounds, and 4 means a turn is in play; update only runs at 4.
   */
  public int state;

  public boolean active;
  
  /** The application. */
  public App app;

  /** Information on the game's participants. */
  public Player2[] players;
  
  /** The ID of the last participant left with worms, or -1 if none remain. */
  public int lastActive;
    
  /** Turn count. */
  public int turnCount;
  
  /** The last turn on which we ended. */
  public int lastTurn;
     
  /** The maximum number of turns allowed. */
  public int maxTurns;

  /** The game board. */
  public Scenery scenery;

  /** If true, we have paused the game. */
  public boolean paused;
  
  public boolean suspended;
      
  /** The current player. */
  public int currentPlayer;

  /** The currently selected slot. */
  public int currentSlot;
  
  /** The currently selected worm. */
  public Worm current;
  
  /** Tick count for timers. */
  public int tickCount;

  /** Time remaining in the current turn, in milliseconds. */
  public int timeLeft;
    
  /** Time of the last tick, in milliseconds. */
  public long lastTickTime;
      
  /** If true, the match is the demo of two AI teams. */
  public boolean demo;
    
  /** Pending aim input for the current worm. */
  protected int pendingX, pendingY, pendingZ;
  
  public int aiSkill;
      
  public boolean ready;

  public int counter;

  /** Top of the last mole label drawn this frame, or -1; keeps neighbouring labels apart. */
  public int labelY = -1;

  /**
   * What the scenery, the moles and App read of a network game. This version has none: network
   * stays null and a local game is never networked.
   */
  public NetHandler network;
  public boolean isServer, networkGame, connected;

  public final boolean isRemotePaused() {
    return false;
  }
  
  static {
    // Player type names, indexed by Player2.type
    String[] playerTypes = {
      "PT_HUMAN", "PT_BOT", "PT_BT_HUMAN"
    };
  }
  
  public Game(App app) {
    instance = this;
    this.app = app;
    state = 0;
  }
    
  /**
   * Rerolls each player's colour until it differs from every earlier player, so the palette needs
   * at least as many entries as there are players or this never ends.
   */
  private void assignUniqueIds() {
    for(int i = 0; i < players.length; i++) {
      do {
        players[i].colorIndex = Rand.nextInt(Resources.palette.length);
      }
      while(!isUniqueId(i));
    }
  }
  
  private boolean isUniqueId(int index) {
    for(int i = 0; i < index; i++) {
      if(players[i].colorIndex == players[index].colorIndex) return false;
    }
    return true;
  }

  public final boolean startDemo() {
    demo = true;
    maxTurns = 1;
    aiSkill = 4;
    resetState();

    ready = true;
    
    players = new Player2[2];
    players[0] = new Player2(0, 1);
    players[0].colorIndex = 0;
    players[1] = new Player2(1, 1);
    players[1].colorIndex = 1;

    turnCount = 0;
    lastTurn = 0;
    lastActive = -1;
    tickCount = 0;

    // startRound refuses to start unless state is 2.
    state = 2;
    active = true;
    
    Scheduler.schedule(this, 0, 100L, true);
    
    if(!startRound()) {
      release();
      return false;
    }
    else
      return true;
  }
  
  /**
   * Player 0 is added on top of playerTypes, so at most one entry is accepted: length 1 gives two
   * players, length 2 is rejected. This path leaves state at 2 without calling startRound.
   */
  public final boolean startMatch(int[] playerTypes, int maxTurns, int aiSkill) {
    demo = false;
    if(playerTypes.length + 1 > 2) {
      return false;
    }

    this.maxTurns = maxTurns;
    this.aiSkill = aiSkill;

    resetState();

    ready = true;
    
    try {
      players = new Player2[playerTypes.length + 1];
      players[0] = new Player2(0, 0);
      for(int i = 1; i < players.length; i++) {
        players[i] = new Player2(i, playerTypes[i - 1]);
        if(players[i].type == 2) {
          players[i].local = false;
        }
        else
          players[i].local = true;
      }
      this.assignUniqueIds();
      
      state = 2;
      active = true;
      
      turnCount = 0;
      lastTurn = 0;
      lastActive = -1;
      tickCount = 0;
      
      Scheduler.schedule(this, 0, 100L, true);

      return true;
    }
    catch (Exception ex) {
      resetState();
      return false;
    }
  }
  
  public final void stopGame() {
    state = 0;
    // Leaves players and scenery in place; release is what drops them.
    Scheduler.cancel(this, 0);
    if(players != null) {
      for(int i = 0; i < players.length; i++) {
        players[i].winner = false;
      }
    }
  }
  
    
  public final void release() {
    resetState();
    scenery = null;
    players = null;
  }
  
  private void resetState() {
    state = 0;
    Scheduler.cancel(this, 0);
  }
  
  /** Begins the next turn of the game. */
  public final synchronized boolean startRound() {

    // When not ready, setup is skipped, but pending aim is still cleared and true is returned.
    if (ready) {
      if(state != 2) {
        return false;
      }
      
      // Counted before the limit check: with maxTurns 1, the first call runs turn 1 and the second
      // returns false.
      turnCount++;
      if(turnCount > maxTurns) {
        return false;
      }
      
      for(int i = 0; i < players.length; i++) {
        players[i].wormsAlive = 2;
        players[i].roundScore = 0;
      }

      scenery = new Scenery();

      // Builds the terrain, the mines and both teams' moles.
      scenery.layout();
      
      // Turns rotate starting with player 0, and each turn opens on that player's first slot.
      currentPlayer = (turnCount - 1) % players.length;
      currentSlot = currentPlayer * 2;
      
      current = scenery.worms[currentSlot];
      current.labelTimer = 20;

      timeLeft = 50000;
        
      lastTickTime = System.currentTimeMillis();
          
      suspended = false;
      paused = false;
      state = 4;
    }

    pendingX = 0;
    pendingY = 0;
    pendingZ = 0;
    
    return true;
  }

  /**
   * Advances the current player's selection to the next living worm.
   * Only applies to a local player that is not a bot.
   */
  public final synchronized void nextWorm() {

    if(players[currentPlayer].type == 1 || !players[currentPlayer].local)
      return;

    if(ready && state == 4) {
      nextSlot();
    }
  }
    
  /**
   * Cycles the weapon of the current worm.
   * Only applies to a local player that is not a bot.
   */
  public final synchronized void nextWeapon() {

    if(players[currentPlayer].type == 1 || !players[currentPlayer].local)
      return;

    if(ready && state == 4) {
      current.nextWeapon();
    }
  }
    
  /**
   * Makes the current worm fire.
   * Only applies to a local player that is not a bot.
   */
  public final synchronized void fire() {
    if(players[currentPlayer].type == 1 || !players[currentPlayer].local) 
      return;
    if(ready && state == 4) {
      current.fire();
    }
  }
    
  /** 
   * Player calls this when he pauses the action.
   */
  public final void pause() {
    if(paused)
      return;
    
    paused = true;
    if(ready)
      this.suspended = true;
  }
  
  /**
   * Player calls this when he wants to continue the paused action.
   */
  public final void resume() {
    if(!paused)
      return;
        
    paused = false;
    this.suspended = false;
  }
  
  /**
   * Sets the pending aim input for the current worm, applied on the next tick.
   * Ignored unless the current player is local.
   */
  public final synchronized void setInput(int x, int y, int z) {
    if(players == null)
      return;
    
    if(!players[currentPlayer].local)
      return;
    
    pendingX = x;
    pendingY = y;
    pendingZ = z;
  }
  
  /** Runs the game one tick. */
  public final void onTick(int id) {
    // Exceptions from update are dropped so that a failing tick does not escape into the timer.
    try {
      update();
    }
    catch(Exception ex) { }
  }
  
  private synchronized void update() {
    if(state == 0) {
      return;
    }
    
    if (ready) {
      if(suspended || state != 4 || !active) {
        return;
      }
            
      long time = System.currentTimeMillis();
      // Capped at 100 ms, so a stall costs at most 100 ms of turn time. The same holds for the
      // first tick after a pause, since lastTickTime is not updated while suspended.
      int diff = (int) (time - lastTickTime);
      // Clamp the elapsed time to 100 ms
      if(diff > 100) {
        diff = 100;
      }
        
      lastTickTime = time;

      tickCount++;

      timeLeft -= diff;
      if(timeLeft < 0)
        timeLeft = 0;

      // Captured before the updates so that a projectile finishing during this tick still ends the
      // turn below.
      boolean proj = scenery.projectile != null;

      // Moles, mines and the projectile in flight
      scenery.update();

      // End the round if at most one player has worms left
      endRound();
      // endRound may have finished the round and dropped the scenery, so nothing below
      // may run.
      if(state != 4) {
        return;
      }

      // End our turn if one of the following is true:
      // - A projectile was in flight and is gone now
      // - Time is up
      // - Active worm is dead
      if(scenery.projectile == null && (proj || timeLeft == 0 || (current != null && current.dead))) {
        nextTurn();
      }

      if(current != null && !current.dead) {
        current.aim(pendingX, pendingY, pendingZ);
      }
    }
  }
  
  /**
   * Check if at most one player still has worms.
   * If so, count a win for the surviving player,
   * reinitialize to a neutral state,
   * and notify the app.
   */
  private boolean endRound() {
    
    if(state != 4) {
      return false;
    }

    int numberOfActivePlayers = 0;
    int winningPlayer = -1;
    for(int i = 0; i < players.length; i++) {
      if(players[i].wormsAlive > 0) {
        numberOfActivePlayers++;
        winningPlayer = i;
      }
    }
    
    if(numberOfActivePlayers > 1) {
      return false;
    }
        
    if(numberOfActivePlayers == 1) {
      players[winningPlayer].wins++;
      lastActive = winningPlayer;
    }
    else {
      // Tie game !
      lastActive = -1;
    }
    
    // Compute victory status and other stuff
    int max = 0;
    // Most wins comes first, then the highest score among those players. Two players with 2 wins
    // and scores 10 and 30 give max 2 and maxScore 30, so only the second wins; equal wins and
    // equal score make both winners.
    int maxScore = 0;
    for(int i  = 0; i < players.length; i++) {
      // roundScore is folded into score once per round, here.
      players[i].score += players[i].roundScore;
      if(players[i].wins > max) {
        max = players[i].wins;
        maxScore = players[i].score;
      }
      else if(players[i].wins == max) {
        if(players[i].score > maxScore)
          maxScore = players[i].score;
      }
    }

    for(int i = 0; i < players.length; i++) {
      if(players[i].wins == max && players[i].score == maxScore) {
        players[i].winner = true;
      }
      else
        players[i].winner = false;
    }
    // END score
    
    state = 2;
    
    lastTurn = turnCount;

    // Sent after the winner flags and lastTurn are set and before the scenery is
    // dropped, so the handler can still read them.
    app.handleEvent(1005, this, null);
      
    scenery = null;

    return true;
  }

  /**
   * Start the next player turn.
   */
  private void nextTurn() {
    // The result is ignored: if no other player has worms, the same player keeps the turn with a
    // fresh 50 seconds.
    advancePlayer();
    timeLeft = 50000;
  }

  /**
   * Advance to the next player in the direction of play that still has worms.
   * Returns true if the player has been successfully advanced.
   * If there was not another player to advance to, return false.
   */
  private boolean advancePlayer() {

    // The loop stops at the next player with wormsAlive above 0, or back at oldPlayer after a full
    // lap.
    int oldPlayer = currentPlayer;
    do {
      currentPlayer++;
      if(currentPlayer == players.length) {
        currentPlayer = 0;
      }
    }
    while(players[currentPlayer].wormsAlive <= 0 && oldPlayer != currentPlayer);
    
    // No other player has worms left
    if(oldPlayer == currentPlayer) {
      return false;
    }
    
    // Otherwise the next player is ready to play other than oldPlayer
    // Now select one of the player's living worms
    if(!selectSlotForPlayer()) {
      return false;
    }
    
    timeLeft = 50000;

    pendingX = 0;
    pendingY = 0;
    pendingZ = 0;
    
    return true;
  }

  /**
   * Once we have changed the player in a turn, call this to select their living worm with the lowest health.
   * Returns false if the player has no living worm.
   */
  private boolean selectSlotForPlayer() {

    int lowestHealth = Integer.MAX_VALUE;
    int newSlot = -1;

    //select the new slot
    for(int i = 0; i < scenery.worms.length; i++) {
      if(scenery.worms[i].team == currentPlayer && !scenery.worms[i].dead) {
        if(scenery.worms[i].health < lowestHealth) {
          lowestHealth = scenery.worms[i].health;
          newSlot = i;
        }
      }
    }

    if(newSlot == -1)
      return false;

    currentSlot = newSlot;
    current = scenery.worms[currentSlot];
    current.labelTimer = 20;
    
    return true;
  }
    
  /**
   * If there is a projectile in flight, do nothing and return false.
   * If no worms can be advanced to from the current one, do nothing.
   * Otherwise, advance, modifying the current worm and current slot.
   * Return true if we have actually changed the worm.
   */
  private boolean nextSlot() {
    if(scenery.projectile != null)
      return false;

    int initialSlot = currentSlot;

    // Only the current player's living worms are visited; with two per player this toggles between
    // slots 2p and 2p+1.
    do {
      currentSlot++;
      if(currentSlot == scenery.worms.length) {
        currentSlot = 0;
      }
    }
    while((scenery.worms[currentSlot].team != currentPlayer || scenery.worms[currentSlot].dead) && initialSlot != currentSlot);
    
    if(initialSlot == currentSlot)
      return false;
      
    current = scenery.worms[currentSlot];
    current.labelTimer = 20;
    return true;
  }
  
  /**
   * After this, the next update sees a flight that has ended with no projectile left, and ends the
   * turn.
   */
  public final void clearOverlay() {
    scenery.projectile = null;
  }

}
