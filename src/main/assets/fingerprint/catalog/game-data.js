// The Fingerprint games catalog (its plainest form: this game and one other).
var gGamesData = [
    { "appId": "kidsatoz", "androidPackage": "com.melrania.KidsAtoZ", "name": "KidsAtoZ" },
    { "appId": "monsters", "androidPackage": "com.melrania.Monsters", "name": "Monsters" }
];
