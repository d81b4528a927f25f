[{"id": 1, "name": "FC Nordstadt", "url": "https://media.example/img/clubs/1.png"},
 {"id": 2, "name": "SV Hafenkante", "url": "https://media.example/img/clubs/2.png"},
 {"id": 3, "name": "TuS Bergdorf", "url": "https://media.example/img/clubs/3.png"},
 {"id": 4, "name": "Eintracht Talheim", "url": "https://media.example/img/clubs/4.png"}]
