/**
 * Holds fixed screen coordinates. Eight base positions come from static methods, and two tables of
 * two-element pairs are built from them. layoutTable has thirteen groups of between two and six
 * points each. buttonPoints is a flat list of four points.
 */
interface LayoutConstants {

    /**
     * These fields must stay above layoutTable and buttonPoints, because those initializers read
     * them and an interface field cannot refer by simple name to one declared later.
     */
    int POS_200 = begin$POS_200();
    int POS_214 = begin$POS_214();
    int POS_220 = begin$POS_220();
    int POS_225 = begin$POS_225();
    int POS_210 = begin$POS_210();
    int POS_345 = begin$POS_345();
    int POS_212 = begin$POS_212();
    int POS_372 = begin$POS_372();

    /**
     * Each begin$ method just returns its literal. Because the value comes from a method call, the
     * field is not a compile-time constant, so other classes read it at run time instead of
     * copying the number in.
     */
    static int begin$POS_200() {
        return 200;
    }

    static int begin$POS_214() {
        return 214;
    }

    static int begin$POS_220() {
        return 220;
    }

    static int begin$POS_225() {
        return 225;
    }

    static int begin$POS_210() {
        return 210;
    }

    static int begin$POS_345() {
        return 345;
    }

    static int begin$POS_212() {
        return 212;
    }

    static int begin$POS_372() {
        return 372;
    }


    /**
     * Entries are evaluated once when the interface initializes. For example, the third point of
     * the first group is {220 + 134, 116} = {354, 116}. The last group resolves to {260, 150},
     * {140, 150} and {25, 214}.
     */
    int[][][] layoutTable = new int[][][]{
            {{199, 116}, {44, 116}, {POS_220 + 134, 116}, {POS_200, POS_214}, {26, 26}},
            {{POS_200, 50}, {POS_200, 80}, {POS_200, 110}, {POS_200, 140}, {POS_200, 170}},
            {{POS_200, 70}, {POS_200, 112}, {POS_200, 154}, {POS_200, 196}},
            {{POS_200, POS_210 - 140}, {POS_200, POS_210 - 98}},
            {{POS_200, 70}, {POS_200, 70 + 42}, {POS_200, 154}, {POS_200, 196}},
            {{POS_200, 50}, {POS_200, 80}, {POS_200, 110}, {POS_200, 140}, {POS_200, 170}},
            {{POS_345 - 20, 75}, {POS_212 + 1, 107}},
            {{POS_200, 2 * 50}, {POS_200, POS_200 - 40}},
            {{POS_200, 50}, {POS_200, 80}, {POS_200, 110}, {POS_200, 140}, {POS_200, 170}},
            {{POS_200, 50}, {POS_200, 80}, {POS_200, 110}, {POS_200, 140}, {POS_200, 170}, {POS_200, POS_200 + 0}},
            {{POS_200, 50}, {POS_200, 80}, {POS_200, 110}, {POS_200, 140}, {POS_200, 170}},
            {{POS_210 - 110, 118}, {POS_225 + 75, 118}},
            {{POS_372 - 112, POS_200 - 50}, {POS_372 - 232, POS_200 - 50}, {30 - 5, POS_200 + POS_210 - 196}}
    };

    /**
     * Resolves to {46, 194}, {368, 161}, {340, 212} and {385, 15}.
     */
    int[][] buttonPoints = new int[][]{
            {198 - 152, 194},
            {368, 161}, {340, POS_220 - 8},
            {POS_200 + 185, 15}
    };

}
