Claim the field and reveal the picture hidden under it.

CONTROLS
Arrows or 2 4 6 8 move the player; 1 3 7 9 move too. On a touch screen use the arrows at the edges of the screen.
5 or fire starts a level and goes on from the level screens.
A soft key or the pause button pauses the game.

THE FIELD
Walking along the edge is safe. Step into the free area and you draw a trail behind you; you keep moving until you turn or reach safe ground.
When the trail reaches safe ground again, the free area is cut in two along it. The side with fewer enemies, or the smaller side when both hold as many, is filled and shows its part of the picture.
Each percent filled gives 5 points, and a large fill earns a bonus that doubles for every further 5 percent.
Enemies caught in a fill are destroyed: 100 points for a ball, 500 for a shooter.

DANGER
An enemy that touches your trail costs a life, and so does the clock running out. Each level gives you 90 seconds, shown by the bar under the top line.
Crossing your own trail cancels it: nothing is filled when you get back.

MARKERS
Now and then a marker rides on an enemy. Take it, or fill the ground under it, for one of these:
500 points, an extra life, a shield for 10 seconds, or 15 seconds more on the clock.

SHOOTERS
Every third level has a shooter. It stops from time to time and fires four shots; a hit costs a life unless your shield is on.

LEVELS
Fill 90 percent of the field to finish a level, or 80 percent on a shooter level. The whole picture is shown, and it is unlocked in the gallery.
Your progress is saved after each level. Save and quit from the pause menu, and continue from the main menu later.
You start with three lives. When the last one is gone the game is over, and a good score goes into the high scores.
