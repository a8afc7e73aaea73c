/**
 * Interface holding constants shared by the classes that implement it.
 */
interface b {
   
   int SIZES[] = { 60, 70 };

   /**
    * Every value is passed through f.a_9 once, when the interface is initialized, and the results
    * are fixed after that.
    */
   int CONST_A = f.a_9( 225 );

   int CONST_B = f.a_9( 60 );

   int CONST_C = f.a_9( 80 );

   int CONST_D = f.a_9( 120 );

   int CONST_E = f.a_9( 500 );

   int CONST_F = f.a_9( 12 );

   int CONST_G = f.a_9( 6 );

   int CONST_H = f.a_9( 0 );

   int CONST_I = f.a_9( 3 );

   int CONST_J = f.a_9( 1 );

   int CONST_K = f.a_9( 1 );

   int CONST_L = f.a_9( 89 );

   int CONST_M = f.a_9( 54 );

   int CONST_N = f.a_9( 19 );

   int CONST_O = f.a_9( 8 );

   int CONST_P = f.a_9( 15 );

   int CONST_Q = f.a_9( 60 );

   int CONST_R = f.a_9( 23 );

   int CONST_S = f.a_9( 100 );

   int CONST_T = f.a_9( 36 );

   int CONST_U = f.a_9( 10 );

   int CONST_V = f.a_9( 40 );

   int CONST_W = f.a_9( 12 );
}
