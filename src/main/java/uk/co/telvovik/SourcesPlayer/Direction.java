/*
 * Eight directions with angles in degrees: Right 0, Down 90, Left 180, Up 270, with the diagonals
 * halfway between.
 */
package uk.co.telvovik.SourcesPlayer;

enum Direction {
    Up(270),
    Down(90),
    Left(180),
    Right(0),
    UpLeft(225),
    UpRight(315),
    DownLeft(135),
    DownRight(45);

    private float angle;

    Direction(float angle) {
        this.angle = angle;
    }

    float getAngle() {
        return angle;
    }
}
