/**
 * Gathers constants shared by implementing classes: a table of two spawn ids and scaled tuning
 * values for the camera, gravity, movement, climbing and contact distances.
 */
interface Actor {
   
   /**
    * Like every interface field this is implicitly public static final, but only the reference is
    * final; its two elements can still be changed and that would be seen by every user.
    */
   int spawnIds[] = { 60, 70 };

   /**
    * Every value is passed through Game.toFixed once, when the interface is initialized, and the results
    * are fixed after that.
    */
   int cameraSpeed = Game.toFixed( 225 );

   int cameraYOffset = Game.toFixed( 60 );

   int lookStep = Game.toFixed( 80 );

   int jumpOffset = Game.toFixed( 120 );

   int ZONE_MARGIN = Game.toFixed( 500 );

   int SAFE_HEIGHT = Game.toFixed( 12 );

   int VERTICAL_RANGE = Game.toFixed( 6 );

   int groundLevel = Game.toFixed( 0 );

   int gravity = Game.toFixed( 3 );

   int GRAVITY_HELD = Game.toFixed( 1 );

   int LIFT_HEIGHT = Game.toFixed( 1 );

   int moveSpeed = Game.toFixed( 89 );

   int CONST_M = Game.toFixed( 54 );

   int LEDGE_SPEED = Game.toFixed( 19 );

   int CONST_O = Game.toFixed( 8 );

   int bounceThreshold = Game.toFixed( 15 );

   int EDGE_MARGIN = Game.toFixed( 60 );

   int scrollSpeed = Game.toFixed( 23 );

   int CLIMB_SPEED = Game.toFixed( 100 );

   int liftSpeed = Game.toFixed( 36 );

   int GLIDE_SPEED = Game.toFixed( 10 );

   int CONTACT_DISTANCE = Game.toFixed( 40 );

   int jumpHeight = Game.toFixed( 12 );
}
